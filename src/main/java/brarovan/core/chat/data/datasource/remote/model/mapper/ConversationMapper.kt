/*
 * Builds domain Conversation objects from two remote payload shapes. One overload combines a
 * creation response with a title, type and picture supplied by the caller. The other copies a
 * listed conversation item and turns its optional last-message preview into a ChatMessage through
 * the private helper.
 */
package brarovan.core.chat.data.datasource.remote.model.mapper

import brarovan.core.chat.data.datasource.remote.model.ConversationItemResponse
import brarovan.core.chat.data.datasource.remote.model.CreateConversationResponse
import brarovan.core.chat.data.datasource.remote.model.LastMessageResponse
import brarovan.core.chat.domain.model.ChatMessage
import brarovan.core.chat.domain.model.Conversation

internal class ConversationMapper {

    /**
     * Only conversationGuid is read from the response, and title, type and picture come from the
     * caller. lastMessage is always null here.
     */
    fun mapToConversation(
        createConversationResponse: CreateConversationResponse,
        conversationTitle: String?,
        conversationType: String,
        conversationPicture: String?
    ): Conversation {
        return Conversation(
            conversationGuid = createConversationResponse.conversationGuid,
            conversationTitle = conversationTitle,
            conversationType = conversationType,
            conversationPicture = conversationPicture,
            lastMessage = null
        )
    }

    fun mapToConversation(
        conversationItemResponse: ConversationItemResponse
    ): Conversation {
        // A missing lastMessage stays null. Otherwise the preview becomes a ChatMessage with an
        // empty id, no media and isDeleted set to false.
        return Conversation(
            conversationGuid = conversationItemResponse.conversationGuid,
            conversationTitle = conversationItemResponse.conversationTitle,
            conversationType = conversationItemResponse.conversationType,
            conversationPicture = conversationItemResponse.conversationPicture,
            lastMessage = conversationItemResponse.lastMessage?.let { mapToChatMessage(it) }
        )
    }

    // The last-message preview carries no id; metadata keeps its default.
    private fun mapToChatMessage(lastMessageResponse: LastMessageResponse): ChatMessage {
        return ChatMessage(
            id = "",
            content = lastMessageResponse.content,
            senderUserId = lastMessageResponse.senderUserId,
            createdAt = lastMessageResponse.createdAt,
            messageType = lastMessageResponse.messageType,
            media = null,
            isDeleted = false
        )
    }
}
