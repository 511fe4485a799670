/*
 * Holds one chat message decoded from remote JSON by kotlinx.serialization, with content and media
 * allowed to be null.
 */
package brarovan.core.chat.data.datasource.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames

/**
 * Metadata stays a raw JsonElement, read from any of three key spellings, written as "metaData",
 * and null when the key is missing.
 */
@Serializable
data class MessageItemResponse(
    val id: String,
    val messageType: String,
    val content: String?,
    val isSeen: Boolean,
    val senderUserId: String,
    val media: MessageMediaResponse?,
    val isDeleted: Boolean,
    val createdAt: String,
    val updatedAt: String,
    @SerialName("metaData")
    @JsonNames("metaData", "metadata", "MetaData")
    val metadata: JsonElement? = null
)
