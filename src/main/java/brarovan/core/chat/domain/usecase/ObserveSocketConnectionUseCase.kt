/*
 * Exposes the repository's flow of socket connection state as Boolean values.
 */
package brarovan.core.chat.domain.usecase

import kotlinx.coroutines.flow.Flow
import brarovan.core.chat.domain.repository.ChatRepository

class ObserveSocketConnectionUseCase(
    private val chatRepository: ChatRepository,
) {
    operator fun invoke(): Flow<Boolean> {
        return chatRepository.observeSocketConnection()
    }
}
