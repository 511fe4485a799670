/*
 * Converts a remote user payload into the domain User, renaming the wire field projectUserId to
 * userId and copying the other fields unchanged.
 */
package brarovan.core.chat.data.datasource.remote.model.mapper

import brarovan.core.chat.data.datasource.remote.model.UserResponse
import brarovan.core.chat.domain.model.User

internal class ChatUserMapper {

    fun mapToChatUser(userResponse: UserResponse): User {
        // A missing profile picture URL stays null in the domain User.
        return User(
            userId = userResponse.projectUserId,
            displayName = userResponse.displayName,
            profilePictureUrl = userResponse.profilePictureUrl
        )
    }
}
