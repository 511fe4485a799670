/*
 * Loads one page of a conversation's messages by forwarding every argument to the repository.
 */
package brarovan.core.chat.domain.usecase

import core.domain.pagination.model.PagedList
import brarovan.core.chat.domain.model.ChatMessage
import brarovan.core.chat.domain.repository.ChatRepository

class GetMessagesUseCase(private val chatRepository: ChatRepository) {
    /**
     * The null default for afterMessageId lets callers ask for plain page and size requests.
     */
    suspend operator fun invoke(
        conversationId: String,
        page: Int,
        size: Int,
        afterMessageId: String? = null,
    ) : PagedList<ChatMessage> {
        return chatRepository.getMessages(
            conversationId = conversationId,
            page = page,
            size = size,
            afterMessageId = afterMessageId,
        )
    }
}
