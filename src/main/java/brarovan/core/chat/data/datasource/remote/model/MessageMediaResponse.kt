/*
 * Serializable metadata for a message's media: links, MIME type, file name, size and duration.
 */
package brarovan.core.chat.data.datasource.remote.model

import kotlinx.serialization.Serializable

/**
 * Every field is nullable, so any may hold null.
 */
@Serializable
data class MessageMediaResponse(
    val thumbUrl: String?,
    val storageUrl: String?,
    val mimeType: String?,
    val fileName: String?,
    val sizeBytes: Long?,
    val durationSeconds: Int?,
)
