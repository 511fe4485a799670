/*
 * Tests the checks and failures behind the public calls: local validation in createChat, errors
 * from the server, cancellation, sending with no socket, bad metadata and the health-check reply.
 * Tests that need a server acting otherwise start their own through withOwnServer and restore the
 * shared server's URL afterwards, so later tests in the process are unaffected.
 */
package brarovan.core

import brarovan.core.core.error.BraroVanError
import brarovan.core.core.error.ChatException
import error_handling.DevengException
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.coroutines.cancellation.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException

/** The checks and error paths that the public calls rest on. */
class ChatErrorPathsTest : ChatServerTest() {

    @Test
    fun `createChat refuses an empty list, a blank id and a duplicate id and sends nothing`() = runBlocking<Unit> {
        // Each case fails locally with its own error: an empty list, a blank id among valid ones,
        // and the same id twice.
        val expected = mapOf(
            emptyList<String>() to BraroVanError.INVALID_USER_IDS,
            listOf(bob, " ") to BraroVanError.EMPTY_USER_ID,
            listOf(bob, bob) to BraroVanError.DUPLICATE_USER_ID,
        )
        expected.forEach { (ids, error) ->
            assertEquals(error, assertFailsWith<ChatException> { core.createChat(ids, conversationType = "GROUP") }.error)
        }
        // No conversation exists afterwards, so none of the three requests created one on the
        // server.
        assertEquals(emptyList(), core.fetchConversations())
    }

    @Test
    fun `the server's refusal of an unknown user id reaches the caller with its message`() = runBlocking<Unit> {
        // The id is well-formed but was never saved. The server's error message is passed through
        // as the exception message.
        val error = assertFailsWith<DevengException> { core.createChat(listOf("nobody-$run"), conversationType = "DIRECT") }

        assertEquals("Unknown user id: nobody-$run", error.message)
    }

    @Test
    fun `a token with no user id is refused by the server`() = runBlocking<Unit> {
        core.dispose()
        // This token passes init's three-part check, so the refusal comes only from the server on
        // the first request.
        core.init(configFor("e30.e30.unsigned")) // header and payload are both {}

        val error = assertFailsWith<DevengException> { core.getUsers(null, 1, 10) }

        assertEquals("The token carries no user id", error.message)
    }

    @Test
    fun `a request cancelled in flight ends as a cancellation, not as a network error`() = runBlocking<Unit> {
        val arrived = CompletableDeferred<Unit>()
        // The route signals its arrival and then never answers, so the call is surely in flight
        // when it is cancelled.
        withOwnServer("chat.restBaseUrl", { port -> "http://127.0.0.1:$port/" }, {
            routing {
                get("/api/user/User/GetUsers") {
                    arrived.complete(Unit)
                    awaitCancellation()
                }
            }
        }) {
            val call = async { core.getUsers(null, 1, 10) }
            withTimeout(5_000) { arrived.await() }
            call.cancel()

            // The test checks that the cancellation is rethrown and not turned into a
            // DevengException by the network error handling.
            assertFailsWith<CancellationException> { call.await() }
        }
    }

    @Test
    fun `sending without a socket throws`() = runBlocking<Unit> {
        val chat = core.createChat(listOf(bob), conversationType = "DIRECT")

        // No connectSocket precedes the send, so it fails with IllegalStateException.
        assertFailsWith<IllegalStateException> { core.sendChatMessage(chat.conversationGuid, "Text", "lost") }
    }

    @Test
    fun `malformed metadata throws before anything is sent`() = runBlocking<Unit> {
        val chat = core.createChat(listOf(bob), conversationType = "DIRECT")
        core.connectSocket()
        peer.connect()

        // Invalid metadata fails while it is parsed. The next message is the first frame bob gets,
        // which shows that the bad one never went out.
        assertFailsWith<SerializationException> {
            core.sendChatMessage(chat.conversationGuid, "Text", "bad", metadata = "{not json")
        }
        core.sendChatMessage(chat.conversationGuid, "Text", "good")

        assertEquals("good", peer.next().text("content"))
    }

    @Test
    fun `the server's health check is answered with the same frame`() = runBlocking<Unit> {
        val healthCheck = """{"messageType":"HealthCheck"}"""
        val answer = CompletableDeferred<String>()
        // Only the WebSocket URL is redirected, so REST calls still reach the shared server.
        withOwnServer("chat.wsBaseUrl", { port -> "ws://127.0.0.1:$port" }, {
            install(WebSockets)
            routing {
                webSocket("/ws") {
                    send(Frame.Text(healthCheck))
                    // The server sends HealthCheck first and takes the next frame as the answer,
                    // expected to be the same text.
                    answer.complete((incoming.receive() as Frame.Text).readText())
                }
            }
        }) {
            core.connectSocket()

            assertEquals(healthCheck, withTimeout(5_000) { answer.await() })
        }
    }

    /** Starts a server of the test's own, restarts the core with [urlProperty] pointed at it, and runs [check]. */
    private suspend fun withOwnServer(
        urlProperty: String,
        url: (port: Int) -> String,
        module: Application.() -> Unit,
        check: suspend () -> Unit,
    ) {
        val server = embeddedServer(CIO, port = 0, host = "127.0.0.1", module = module).start()
        // The old value is kept so that finally can restore it, since all tests share the
        // process's system properties.
        val chatServerUrl = System.getProperty(urlProperty)
        try {
            // With port 0 the system picks a free port, and the real port is read from the started
            // connector.
            System.setProperty(urlProperty, url(server.engine.resolvedConnectors().first().port))
            // dispose and then init make the core set up its networking again, this time with the
            // new URL.
            core.dispose()
            core.init(configFor(tokenFor(alice)))
            check()
        } finally {
            System.setProperty(urlProperty, chatServerUrl)
            server.stop()
        }
    }
}
