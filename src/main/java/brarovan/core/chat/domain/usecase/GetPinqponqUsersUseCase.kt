/*
 * Looks up users by optional display name with optional paging through the repository.
 */
package brarovan.core.chat.domain.usecase

import core.domain.pagination.model.PagedList
import brarovan.core.chat.domain.model.User
import brarovan.core.chat.domain.repository.ChatRepository

class GetPinqponqUsersUseCase(private val chatRepository: ChatRepository) {
    suspend operator fun invoke(
        displayName: String?,
        page: Int?,
        size: Int?,
    ): PagedList<User> {
        // The arguments are positional, so they must stay in getUsers' order: name, page, size.
        return chatRepository.getUsers(displayName, page, size)
    }
}
