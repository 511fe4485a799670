/*
 * Exposes the repository's flow of seen receipts. Nothing arrives until a caller collects it.
 */
package brarovan.core.chat.domain.usecase

import kotlinx.coroutines.flow.Flow
import brarovan.core.chat.domain.model.IsSeenRealtimeMessage
import brarovan.core.chat.domain.repository.ChatRepository

class ObserveIsSeenRealtimeMessagesUseCase(
    private val chatRepository: ChatRepository,
) {
    operator fun invoke(): Flow<IsSeenRealtimeMessage> {
        return chatRepository.observeIsSeenRealtimeMessages()
    }
}
