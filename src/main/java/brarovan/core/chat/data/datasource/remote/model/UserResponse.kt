/*
 * Serializable wire shape of a chat user, as received from the remote source.
 */
package brarovan.core.chat.data.datasource.remote.model

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(
    val projectUserId: String,
    val displayName: String,
    val profilePictureUrl: String?
)
