package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.repository.ChatRepository

class SavePinqponqUserUseCase(
    private val chatRepository: ChatRepository,
) {
    suspend operator fun invoke(
        userId: String,
        displayName: String,
        profilePictureUrl: String? = null,
    ) {
        // No-op: the user is not passed on to the repository.
    }
}
