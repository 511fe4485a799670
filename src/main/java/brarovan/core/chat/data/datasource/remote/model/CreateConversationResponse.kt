package brarovan.core.chat.data.datasource.remote.model

import kotlinx.serialization.Serializable

// 채팅방 생성 요청 response
@Serializable
data class CreateConversationResponse(
    val conversationGuid: String
)
