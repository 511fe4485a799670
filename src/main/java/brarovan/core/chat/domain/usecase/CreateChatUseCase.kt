/*
 * Creates a conversation by passing its four arguments unchanged to the repository and returning
 * the conversation the repository builds.
 */
package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.model.Conversation
import brarovan.core.chat.domain.repository.ChatRepository

class CreateChatUseCase(private val chatRepository: ChatRepository) {
    suspend operator fun invoke(
        otherProjectUserIds: List<String>,
        conversationTitle: String?,
        conversationType: String,
        conversationPicture: String?,
    ) : Conversation {
        // Named arguments keep the two nullable String parameters from being swapped.
        return chatRepository.createConversation(
            otherProjectUserIds = otherProjectUserIds,
            conversationTitle = conversationTitle,
            conversationType = conversationType,
            conversationPicture = conversationPicture,
        )
    }
}
