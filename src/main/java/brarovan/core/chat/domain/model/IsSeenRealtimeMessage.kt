/*
 * Read-receipt event; all four fields are required strings, including the read time.
 */
package brarovan.core.chat.domain.model

data class IsSeenRealtimeMessage(
    val conversationId: String,
    val senderUserId: String,
    val lastReadMessageId: String,
    val readAt: String
)
