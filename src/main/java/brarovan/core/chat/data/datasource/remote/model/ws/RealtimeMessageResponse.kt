/*
 * Holds one realtime chat message payload decoded with kotlinx.serialization, keeping its metadata
 * as raw JSON instead of a fixed type.
 */
package brarovan.core.chat.data.datasource.remote.model.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames
import brarovan.core.chat.data.datasource.remote.model.MessageMediaResponse

/**
 * Fields with defaults may be missing from the JSON, but a missing messageId, conversationId,
 * messageType, senderUserId or sentAt fails decoding. Metadata is read under any of the three
 * listed key spellings and is always written as "metaData".
 */
@Serializable
data class RealtimeMessageResponse(
    val event: String = "",
    val messageId: String,
    val conversationId: String,
    val messageType: String,
    val content: String? = null,
    val senderUserId: String,
    val replyToMessageId: String? = null,
    val forwardMessageId: String? = null,
    val sentAt: String,
    val media: MessageMediaResponse? = null,
    @JsonNames("metaData", "metadata", "MetaData")
    @SerialName("metaData")
    val metadata: JsonElement? = null,
)
