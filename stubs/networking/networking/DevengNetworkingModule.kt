/*
 * Stand-in for the maker's networking library, which is not to be fetched: only the members that
 * the chat library calls, doing the work on the Ktor client (CIO engine, ContentNegotiation with
 * kotlinx-json, WebSockets). The system properties chat.restBaseUrl and chat.wsBaseUrl, when set,
 * replace the URLs that the library passes, so it can talk to a server on this machine.
 */
package networking

import error_handling.DevengExceptionHandler
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.serialization.kotlinx.json.json
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import networking.util.logDebug
import networking.util.setupAllHeaders
import websocket.WebSocketConnection

data class DevengNetworkingConfig(
    val enableLogs: Boolean,
    val token: String,
    val wsBaseUrl: String,
)

class DevengNetworkingModule {
    var client: HttpClient? = null
        private set
    var sharedJson: Json? = null
        private set
    var exceptionHandler: DevengExceptionHandler? = null
        private set
    var restBaseUrl: String = ""
        private set
    var config: DevengNetworkingConfig? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val webSockets = ConcurrentHashMap<String, WebSocketConnection>()

    /** Builds the client; a later call replaces it and the settings. */
    fun initDevengNetworkingModule(restBaseUrl: String, config: DevengNetworkingConfig) {
        client?.close()
        val json = Json { ignoreUnknownKeys = true }
        this.restBaseUrl = System.getProperty("chat.restBaseUrl") ?: restBaseUrl
        this.config = config.copy(wsBaseUrl = System.getProperty("chat.wsBaseUrl") ?: config.wsBaseUrl)
        sharedJson = json
        exceptionHandler = DevengExceptionHandler()
        client = HttpClient(CIO) {
            install(ContentNegotiation) { json(json) }
            install(WebSockets)
        }
    }

    fun notifyUnauthorized() {
        logDebug("unauthorized: the server refused the token")
    }

    /**
     * Opens wsBaseUrl + relativeUrl with the token and returns once it is open; text frames,
     * errors and the close are reported through the callbacks.
     */
    suspend fun connectToWebSocket(
        relativeUrl: String,
        onOpen: () -> Unit,
        onMessage: (String) -> Unit,
        onError: (Throwable) -> Unit,
        onClose: () -> Unit,
    ): WebSocketConnection {
        val client = client ?: throw IllegalStateException("Client is not initialized")
        val url = config!!.wsBaseUrl.trimEnd('/') + relativeUrl
        val session = client.webSocketSession(url) { setupAllHeaders(this@DevengNetworkingModule) }
        val connection = WebSocketConnection(session)
        webSockets.put(relativeUrl, connection)?.close()
        onOpen()
        scope.launch {
            try {
                for (frame in session.incoming) {
                    if (frame is Frame.Text) onMessage(frame.readText())
                }
            } catch (e: Exception) {
                onError(e)
            }
            connection.markClosed()
            onClose()
        }
        return connection
    }

    suspend fun closeWebSocketConnection(relativeUrl: String) {
        webSockets.remove(relativeUrl)?.close()
    }
}
