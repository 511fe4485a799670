/*
 * Describes a chat user by id and display name. The profile picture is optional.
 */
package brarovan.core.chat.domain.model

data class User(
    val userId: String,
    val displayName: String,
    val profilePictureUrl: String?,
)
