/*
 * Tells ChatRepository that a conversation has been read up to the given message, passing both
 * identifiers through unchanged.
 */
package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.repository.ChatRepository

class SendIsSeenUseCase(
    private val chatRepository: ChatRepository,
) {
    suspend operator fun invoke(
        conversationId: String,
        lastReadMessageId: String,
    ) {
        chatRepository.sendIsSeen(
            conversationId = conversationId,
            lastReadMessageId = lastReadMessageId,
        )
    }
}
