/*
 * Holds one chat message delivered by the realtime stream. Content, media and metadata may be
 * null, and metadata defaults to null.
 */
package brarovan.core.chat.domain.model

data class RealtimeMessage(
    val messageId: String,
    val conversationId: String,
    val messageType: String,
    val content: String?,
    val senderUserId: String,
    val sentAt: String,
    val media: MessageMedia?,
    val metadata: String? = null,
)
