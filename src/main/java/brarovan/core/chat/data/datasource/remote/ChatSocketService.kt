/*
 * Keeps one chat WebSocket open through the networking module, turns incoming frames into typed
 * events and publishes them as flows. connect stores the new connection under a lock and starts
 * copying its state into connectionState. Each raw frame goes through handleIncoming, which
 * answers health checks, sends read receipts and chat messages to separate shared flows, and drops
 * anything else. sendMessage writes the request and then pushes a locally built copy into the
 * incoming flow, so collectors see the sent message without waiting on the server. disconnect
 * closes the endpoint and resets the shared fields.
 */
package brarovan.core.chat.data.datasource.remote

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import networking.DevengNetworkingModule
import brarovan.core.chat.data.datasource.remote.model.ws.IsSeenRealtimeMessageResponse
import brarovan.core.chat.data.datasource.remote.model.ws.IsSeenRequest
import brarovan.core.chat.data.datasource.remote.model.ws.RealtimeMessageResponse
import brarovan.core.chat.data.datasource.remote.model.ws.SendMessageRequest
import brarovan.core.chat.data.datasource.remote.model.ws.WsEventEnvelope
import brarovan.core.core.data.local.keyvaluestorage.InitializationStorage
import websocket.ConnectionState
import websocket.WebSocketConnection

/**
 * The connection field is written by connect, disconnect and the onClose callback, but only
 * connect and the health-check reply take connectLock. sendMessage and sendIsSeen read it without
 * the lock.
 */
class ChatSocketService(
    private val devengNetworkingModule: DevengNetworkingModule,
    private val initializationStorage: InitializationStorage,
) {
    private companion object {
        const val SOCKET_ENDPOINT = "/ws"
        const val LOG_TAG = "[BraroVan]"
        const val OPTIMISTIC_ID_PREFIX = "optimistic_"
        /**
         * Because unknown keys are ignored, one raw frame can be decoded twice: first as the small
         * envelope used for routing, then as the full event type.
         */
        val socketJson = Json { ignoreUnknownKeys = true }
    }

    private var connection: WebSocketConnection? = null
    private var connectionStateJob: Job? = null
    // Held by connect until the new connection is stored, so a health check that arrives as the
    // socket opens waits for it instead of finding no connection.
    private val connectLock = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The handler logs such
     * failures instead of letting them escape.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, error ->
            log("unhandled coroutine error: $error")
        }
    )

    /**
     * Starts false and is true only while the mirrored connection reports Connected. disconnect
     * forces it back to false.
     */
    private val _connectionState = MutableStateFlow(false)
    val connectionState: StateFlow<Boolean> = _connectionState.asStateFlow()

    /**
     * With 64 extra buffer slots, emits do not suspend while collectors lag by up to 64 items.
     * There is no replay, so values emitted while nobody collects are lost.
     */
    private val _incomingMessages = MutableSharedFlow<RealtimeMessageResponse>(extraBufferCapacity = 64)
    val incomingMessages: Flow<RealtimeMessageResponse> = _incomingMessages.asSharedFlow()

    private val _isSeenMessages = MutableSharedFlow<IsSeenRealtimeMessageResponse>(extraBufferCapacity = 64)
    val isSeenMessages: Flow<IsSeenRealtimeMessageResponse> = _isSeenMessages.asSharedFlow()

    /**
     * Reads the stored connection directly, so this turns false as soon as onClose or disconnect
     * clears it.
     */
    val isConnected: Boolean get() = connection?.isConnected ?: false

    suspend fun connect(): Unit = connectLock.withLock {
        // onClose clears the connection. After that, sendIsSeen quietly does nothing and
        // sendMessage throws until connect runs again.
        val newConnection = devengNetworkingModule.connectToWebSocket(
            relativeUrl = SOCKET_ENDPOINT,
            onOpen = { log("connected") },
            onMessage = { raw -> handleIncoming(raw) },
            onError = { error -> log("error: $error") },
            onClose = { log("closed"); connection = null },
        )

        connection = newConnection
        mirrorConnectionState(newConnection)
    }

    /**
     * Any exception from either decoding pass is caught and logged, so a malformed frame is
     * dropped rather than breaking the socket callback.
     */
    private fun handleIncoming(raw: String) {
        try {
            log("raw incoming: $raw")
            val envelope = socketJson.decodeFromString<WsEventEnvelope>(raw)
            when {
                // Health checks are tested first, so a HealthCheck frame that also carries a
                // messageId is never routed as a chat message.
                envelope.messageType.equals("HealthCheck", ignoreCase = true) -> {
                    log("health check")
                    scope.launch {
                        // Socket may have been closed after this callback was queued but
                        // before the launch body runs. Skip instead of throwing.
                        val currentConnection = connectLock.withLock { connection } ?: return@launch
                        try {
                            currentConnection.sendMessage("""{"messageType":"HealthCheck"}""")
                        } catch (e: Exception) {
                            log("health check reply skipped: $e")
                        }
                    }
                }
                // Discriminate by message type, not payload shape.
                envelope.messageType.equals("IsSeen", ignoreCase = true) &&
                    envelope.lastReadMessageId != null -> {
                    // An IsSeen frame without lastReadMessageId skips this branch and is handled
                    // as a chat message only if it has a messageId.
                    val message = socketJson.decodeFromString<IsSeenRealtimeMessageResponse>(raw)
                    log("is-seen received: conversationId=${message.conversationId}")
                    // Emits run in their own coroutines on Dispatchers.Default, so two frames that
                    // arrive close together may not reach collectors in arrival order.
                    scope.launch { _isSeenMessages.emit(message) }
                }
                envelope.messageId != null -> {
                    val message = socketJson.decodeFromString<RealtimeMessageResponse>(raw)
                    log("message received: messageId=${message.messageId} senderUserId=${message.senderUserId} currentUserId=${initializationStorage.userId}")
                    scope.launch { _incomingMessages.emit(message) }
                }
                // unknown events are ignored
            }
        } catch (e: Exception) {
            log("parse error: $e")
        }
    }

    suspend fun sendMessage(request: SendMessageRequest) {
        // Unlike sendIsSeen, this throws when no connection is stored, so callers must handle the
        // not-connected case.
        val currentConnection = connection ?: throw IllegalStateException("Socket not connected")
        log("sending message: conversationId=${request.conversationId}")
        currentConnection.sendMessage(socketJson.encodeToString(request))
        // The local copy is emitted only after the socket send returns without throwing.
        emitOptimisticSentMessage(request)
    }

    private suspend fun emitOptimisticSentMessage(request: SendMessageRequest) {
        // The id is the prefix followed by the current epoch milliseconds, so two sends in the
        // same millisecond get the same id. The clock is read again for sentAt.
        val optimisticMessage = RealtimeMessageResponse(
            event = request.event,
            messageId = "$OPTIMISTIC_ID_PREFIX${Clock.System.now().toEpochMilliseconds()}",
            conversationId = request.conversationId,
            messageType = request.messageType,
            content = request.content,
            senderUserId = initializationStorage.userId,
            replyToMessageId = request.replyToMessageId,
            forwardMessageId = request.forwardMessageId,
            sentAt = Clock.System.now().toString(),
            media = null,
            metadata = request.metadata,
        )
        _incomingMessages.emit(optimisticMessage)
    }

    suspend fun sendIsSeen(conversationId: String, lastReadMessageId: String) {
        // Receipts are skipped without error when the socket is closed.
        val currentConnection = connection ?: return
        log("sending is-seen: conversationId=$conversationId lastReadMessageId=$lastReadMessageId")
        val payload = IsSeenRequest(conversationId = conversationId, lastReadMessageId = lastReadMessageId)
        currentConnection.sendMessage(socketJson.encodeToString(payload))
    }

    suspend fun disconnect() {
        log("disconnecting")
        devengNetworkingModule.closeWebSocketConnection(SOCKET_ENDPOINT)
        // The collector is cancelled before the state is forced to false, so a late Connected
        // value from the old connection cannot turn it back on.
        connectionStateJob?.cancel()
        connectionStateJob = null
        _connectionState.value = false
        connection = null
    }

    private fun log(message: String) {
        // The flag is read on every call, so changing it takes effect on the next log line.
        if (initializationStorage.enableLogs) println("$LOG_TAG $message")
    }

    // Forwards the active connection's state into connectionState.
    private fun mirrorConnectionState(activeConnection: WebSocketConnection) {
        // Cancelling the earlier collector ensures only the newest connection drives
        // connectionState.
        connectionStateJob?.cancel()
        connectionStateJob = scope.launch {
            activeConnection.connectionState.collect { state ->
                _connectionState.value = state is ConnectionState.Connected
            }
        }
    }
}
