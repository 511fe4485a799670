/*
 * Exposes the repository's flow of incoming realtime chat messages for callers to collect.
 */
package brarovan.core.chat.domain.usecase

import kotlinx.coroutines.flow.Flow
import brarovan.core.chat.domain.model.RealtimeMessage
import brarovan.core.chat.domain.repository.ChatRepository

class ObserveRealtimeMessagesUseCase(
    private val chatRepository: ChatRepository,
) {
    operator fun invoke(): Flow<RealtimeMessage> {
        return chatRepository.observeRealtimeMessages()
    }
}
