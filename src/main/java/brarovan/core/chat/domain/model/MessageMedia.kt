/*
 * Attachment details for a message; every field is optional, so consumers must tolerate missing
 * values.
 */
package brarovan.core.chat.domain.model

data class MessageMedia(
    val thumbUrl: String?,
    val storageUrl: String?,
    val mimeType: String?,
    val fileName: String?,
    val sizeBytes: Long?,
    val durationSeconds: Int?
)
