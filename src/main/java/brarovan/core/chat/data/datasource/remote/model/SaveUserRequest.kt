package brarovan.core.chat.data.datasource.remote.model

data class SaveUserRequest(
    val userId: String,
    val displayName: String,
    val profilePictureUrl: String? = null
)
