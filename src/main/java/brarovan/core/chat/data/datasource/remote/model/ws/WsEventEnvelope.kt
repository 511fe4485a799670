package brarovan.core.chat.data.datasource.remote.model.ws

import kotlinx.serialization.Serializable

/**
 * WebSocket 서버 이벤트의 공통 envelope.
 * 모든 필드는 기본값을 가지므로 누락된 필드도 역직렬화된다.
 */
@Serializable
internal data class WsEventEnvelope(
    val event: String = "",
    val messageType: String = "",
    val messageId: String? = null,
    val lastReadMessageId: String? = null,
)
