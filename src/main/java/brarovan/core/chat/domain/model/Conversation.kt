/*
 * Summary of one conversation; every field except its id may be null, including the last message.
 */
package brarovan.core.chat.domain.model

data class Conversation(
    val conversationGuid: String,
    val conversationTitle: String?,
    val conversationType: String?,
    val conversationPicture: String?,
    val lastMessage: ChatMessage?
)
