/*
 * Reports, without suspending, whether the repository's socket is connected right now.
 */
package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.repository.ChatRepository

class IsSocketConnectedUseCase(
    private val chatRepository: ChatRepository,
) {
    operator fun invoke(): Boolean {
        return chatRepository.isSocketConnected()
    }
}
