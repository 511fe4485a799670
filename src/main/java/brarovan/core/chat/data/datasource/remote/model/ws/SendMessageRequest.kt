package brarovan.core.chat.data.datasource.remote.model.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Outgoing chat message on the socket; metadata is written under the same metaData key the
 * response models read.
 */
@Serializable
data class SendMessageRequest(
    val event: String = "",
    val conversationId: String,
    val messageType: String,
    val content: String?,
    val replyToMessageId: String? = null,
    val forwardMessageId: String? = null,
    @SerialName("metaData")
    val metadata: JsonElement? = null,
)
