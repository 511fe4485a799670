/*
 * Describes one conversation entry decoded from a remote serialized payload, including its
 * optional last message.
 */
package brarovan.core.chat.data.datasource.remote.model

import kotlinx.serialization.Serializable

/**
 * conversationGuid must be a non-null string, while the other four fields accept null.
 */
@Serializable
data class ConversationItemResponse(
    val conversationGuid: String,
    val conversationTitle: String?,
    val conversationType: String?,
    val conversationPicture: String?,
    val lastMessage: LastMessageResponse?,
)
