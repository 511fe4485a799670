/*
 * Closes the chat socket by suspending on the repository's disconnect call.
 */
package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.repository.ChatRepository

class DisconnectChatSocketUseCase(
    private val chatRepository: ChatRepository,
) {
    suspend operator fun invoke() {
        chatRepository.disconnectSocket()
    }
}
