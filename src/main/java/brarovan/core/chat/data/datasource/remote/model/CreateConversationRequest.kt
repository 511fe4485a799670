package brarovan.core.chat.data.datasource.remote.model

import kotlinx.serialization.Serializable

// 채팅방 생성 body
@Serializable
data class CreateConversationRequest(
    val otherProjectUserIds: List<String>,
    val conversationTitle: String?,
    val conversationType: String,
    val conversationPicture: String?
)
