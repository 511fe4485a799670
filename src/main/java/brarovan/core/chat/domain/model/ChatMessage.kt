/*
 * Immutable record of one chat message; its text, media and metadata may each be absent.
 */
package brarovan.core.chat.domain.model

data class ChatMessage(
    val id: String,
    val content: String?,
    val senderUserId: String,
    val createdAt: String,
    val messageType: String,
    val media: MessageMedia?,
    val isDeleted: Boolean,
    val metadata: String? = null
)
