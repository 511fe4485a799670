/*
 * Returns the repository's list of conversations as is, with no filtering or sorting.
 */
package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.model.Conversation
import brarovan.core.chat.domain.repository.ChatRepository

class FetchConversationsUseCase(
    private val chatRepository: ChatRepository,
) {
    suspend operator fun invoke(): List<Conversation> {
        return chatRepository.fetchConversations()
    }
}
