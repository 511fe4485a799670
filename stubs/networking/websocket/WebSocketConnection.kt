/*
 * Part of the stand-in for the maker's networking library (see networking.DevengNetworkingModule).
 */
package websocket

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

sealed class ConnectionState {
    data object Connected : ConnectionState()
    data object Disconnected : ConnectionState()
}

/** One open socket; its state leaves Connected when the socket closes or fails. */
class WebSocketConnection(private val session: WebSocketSession) {
    private val state = MutableStateFlow<ConnectionState>(ConnectionState.Connected)
    val connectionState: StateFlow<ConnectionState> = state.asStateFlow()
    val isConnected: Boolean get() = state.value == ConnectionState.Connected

    suspend fun sendMessage(text: String) {
        session.send(Frame.Text(text))
    }

    internal fun markClosed() {
        state.value = ConnectionState.Disconnected
    }

    internal suspend fun close() {
        session.close()
        markClosed()
    }
}
