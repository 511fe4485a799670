/*
 * Opens the chat socket by suspending on the repository's connect call.
 */
package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.repository.ChatRepository

class ConnectChatSocketUseCase(
    private val chatRepository: ChatRepository,
) {
    suspend operator fun invoke() {
        chatRepository.connectSocket()
    }
}
