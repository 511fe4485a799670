/*
 * Forwards a chat message send to ChatRepository, passing every argument through unchanged.
 */
package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.repository.ChatRepository

class SendChatMessageUseCase(
    private val chatRepository: ChatRepository,
) {
    /**
     * As an operator invoke, an instance is called like a function; optional reply and metadata
     * default to null and it suspends until the repository returns.
     */
    suspend operator fun invoke(
        conversationId: String,
        messageType: String,
        content: String?,
        replyToMessageId: String? = null,
        metadata: String? = null,
    ) {
        chatRepository.sendChatMessage(
            conversationId = conversationId,
            messageType = messageType,
            content = content,
            replyToMessageId = replyToMessageId,
            metadata = metadata,
        )
    }
}
