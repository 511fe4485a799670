package brarovan.core

import brarovan.core.core.error.BraroVanError
import brarovan.core.core.error.ChatException
import error_handling.DevengException
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException

/** The checks and error paths that the jobs rest on. */
class ChatErrorPathsTest : ChatServerTest() {

    @Test
    fun `createChat refuses an empty list, a blank id and a duplicate id and sends nothing`() = runBlocking<Unit> {
        val expected = mapOf(
            emptyList<String>() to BraroVanError.INVALID_USER_IDS,
            listOf(bob, " ") to BraroVanError.EMPTY_USER_ID,
            listOf(bob, bob) to BraroVanError.DUPLICATE_USER_ID,
        )
        expected.forEach { (ids, error) ->
            assertEquals(error, assertFailsWith<ChatException> { core.createChat(ids, conversationType = "GROUP") }.error)
        }
        assertEquals(emptyList(), core.fetchConversations())
    }

    @Test
    fun `the server's refusal of an unknown user id reaches the caller with its message`() = runBlocking<Unit> {
        val error = assertFailsWith<DevengException> { core.createChat(listOf("nobody-$run"), conversationType = "DIRECT") }

        assertEquals("Unknown user id: nobody-$run", error.message)
    }

    @Test
    fun `a token with no user id is refused by the server`() = runBlocking<Unit> {
        core.dispose()
        core.init(configFor("e30.e30.unsigned")) // header and payload are both {}

        val error = assertFailsWith<DevengException> { core.getUsers(null, 1, 10) }

        assertEquals("The token carries no user id", error.message)
    }

    @Test
    fun `sending without a socket throws`() = runBlocking<Unit> {
        val chat = core.createChat(listOf(bob), conversationType = "DIRECT")

        assertFailsWith<IllegalStateException> { core.sendChatMessage(chat.conversationGuid, "Text", "lost") }
    }

    @Test
    fun `malformed metadata throws before anything is sent`() = runBlocking<Unit> {
        val chat = core.createChat(listOf(bob), conversationType = "DIRECT")
        core.connectSocket()
        peer.connect()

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
        val healthChecker = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/ws") {
                    send(Frame.Text(healthCheck))
                    answer.complete((incoming.receive() as Frame.Text).readText())
                }
            }
        }.start()
        val chatServerUrl = System.getProperty("chat.wsBaseUrl")
        try {
            System.setProperty("chat.wsBaseUrl", "ws://127.0.0.1:${healthChecker.engine.resolvedConnectors().first().port}")
            core.dispose()
            core.init(configFor(tokenFor(alice)))
            core.connectSocket()

            assertEquals(healthCheck, withTimeout(5_000) { answer.await() })
        } finally {
            System.setProperty("chat.wsBaseUrl", chatServerUrl)
            healthChecker.stop()
        }
    }
}
