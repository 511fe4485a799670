package brarovan.core

import brarovan.core.chat.domain.usecase.SavePinqponqUserUseCase
import brarovan.core.core.data.di.createIsolatedKoin
import chatserver.startChatServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.assertEquals
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The chat server stand-in, started once per test run on a free port, with the library pointed at it. */
object TestServer {
    /**
     * lazy starts the shared server once per JVM, on the first test; later start() calls only read
     * the port.
     */
    private val port: Int by lazy {
        val server = startChatServer(0)
        // The URL properties are set before any core init reads them.
        runBlocking { server.engine.resolvedConnectors().first().port }.also { port ->
            System.setProperty("chat.restBaseUrl", "http://127.0.0.1:$port/")
            System.setProperty("chat.wsBaseUrl", "ws://127.0.0.1:$port")
        }
    }

    fun start() = port
}

/**
 * A core as createIsolatedKoin() joins it, started as alice against the stand-in server, with alice
 * and bob saved; names are unique to each test because the server is shared.
 */
abstract class ChatServerTest {
    /**
     * The server keeps users and conversations across tests, so 8 characters of a random UUID keep
     * each test's ids apart.
     */
    protected val run = UUID.randomUUID().toString().take(8)
    protected val alice = "alice-$run"
    protected val bob = "bob-$run"
    protected val koin = createIsolatedKoin().koin
    protected val core = koin.get<BraroVanCore>()
    protected val saveUser = koin.get<SavePinqponqUserUseCase>()
    protected val peer = Peer(bob)

    @BeforeTest
    fun startCore() = runBlocking<Unit> {
        // This must come before init so that the URL properties are set.
        TestServer.start()
        core.init(configFor(tokenFor(alice)))
        saveUser(alice, "Alice $run")
        saveUser(bob, "Bob $run")
    }

    @AfterTest
    fun stopCore() = runBlocking<Unit> {
        peer.close()
        // A test may have disposed the core, and calls on an uninitialized core throw
        // SdkNotInitializedException.
        if (core.isInitialized) core.disconnectSocket()
        core.dispose()
    }
}

/** A second party: a plain WebSocket client of the stand-in server. */
class Peer(private val userId: String) {
    private val client = HttpClient(CIO) { install(WebSockets) }
    /**
     * UNLIMITED so the reader never blocks on frames a test does not read.
     */
    private val frames = Channel<JsonObject>(Channel.UNLIMITED)
    private var session: DefaultClientWebSocketSession? = null

    /** Returns once the server's health check has arrived, so the server pushes to this peer. */
    suspend fun connect() {
        val session = client.webSocketSession(System.getProperty("chat.wsBaseUrl") + "/ws") {
            header("Authorization", "Bearer ${tokenFor(userId)}")
        }
        this.session = session
        session.launch {
            for (frame in session.incoming) {
                // Non-text frames are dropped. A text frame that is not a JSON object throws and
                // ends the reader.
                if (frame is Frame.Text) frames.send(Json.parseToJsonElement(frame.readText()).jsonObject)
            }
        }
        assertEquals("HealthCheck", next().text("messageType"))
    }

    suspend fun sendMessage(conversationId: String, content: String) = send(
        """{"conversationId":"$conversationId","messageType":"Text","content":"$content"}""",
    )

    /**
     * Calling this before connect() throws NullPointerException.
     */
    suspend fun send(frame: String) = session!!.send(Frame.Text(frame))

    suspend fun next(): JsonObject = withTimeout(5_000) { frames.receive() }

    fun close() = client.close()
}

/**
 * Gives null for a missing key; a JSON null gives the string "null".
 */
fun JsonObject.text(key: String): String? = get(key)?.jsonPrimitive?.content

/** Retries until the check passes, for what the server stores after a socket frame. */
suspend fun eventually(check: suspend () -> Boolean) = withTimeout(5_000) {
    // This polls every 50 ms, about 100 tries, before TimeoutCancellationException.
    while (!check()) delay(50)
}
