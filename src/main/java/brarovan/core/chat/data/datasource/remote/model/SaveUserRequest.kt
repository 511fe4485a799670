/*
 * Serializable request payload carrying a user's id and display name.
 */
package brarovan.core.chat.data.datasource.remote.model

import kotlinx.serialization.Serializable

/**
 * profilePictureUrl defaults to null, so callers may omit it.
 */
@Serializable
data class SaveUserRequest(
    val userId: String,
    val displayName: String,
    val profilePictureUrl: String? = null
)
