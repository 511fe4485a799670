/*
 * Saves a user through the repository. The picture is optional.
 */
package brarovan.core.chat.domain.usecase

import brarovan.core.chat.domain.repository.ChatRepository

class SavePinqponqUserUseCase(
    private val chatRepository: ChatRepository,
) {
    /**
     * The null default for profilePictureUrl lets callers save a user without a picture.
     */
    suspend operator fun invoke(
        userId: String,
        displayName: String,
        profilePictureUrl: String? = null,
    ) {
        chatRepository.saveUser(userId, displayName, profilePictureUrl)
    }
}
