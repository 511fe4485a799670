/*
 * Declares the chat data contract: saving and searching users, creating and listing conversations,
 * paged message history, and a realtime socket. The socket's connection state, incoming messages
 * and seen receipts are exposed as flows. Suspend methods do one-shot work, while the observe
 * methods return flows for callers to collect.
 */
package brarovan.core.chat.domain.repository

import core.domain.pagination.model.PagedList
import kotlinx.coroutines.flow.Flow
import brarovan.core.chat.domain.model.ChatMessage
import brarovan.core.chat.domain.model.Conversation
import brarovan.core.chat.domain.model.IsSeenRealtimeMessage
import brarovan.core.chat.domain.model.RealtimeMessage
import brarovan.core.chat.domain.model.User

interface ChatRepository {
    suspend fun saveUser(userId: String, displayName: String, profilePictureUrl: String?)

    /**
     * The name filter, page and size are all nullable, and the implementation decides what null
     * means.
     */
    suspend fun getUsers(displayName: String?, page: Int?, size: Int?): PagedList<User>

    suspend fun createConversation(
        otherProjectUserIds: List<String>,
        conversationTitle: String?,
        conversationType: String,
        conversationPicture: String?,
    ): Conversation

    suspend fun fetchConversations(): List<Conversation>

    /**
     * Unlike getUsers, page and size are required here, and afterMessageId is the only optional
     * argument.
     */
    suspend fun getMessages(
        conversationId: String,
        page: Int,
        size: Int,
        afterMessageId: String?,
    ): PagedList<ChatMessage>

    suspend fun connectSocket()

    /**
     * Gives a snapshot of the connection state without suspending, unlike the flow from
     * observeSocketConnection.
     */
    fun isSocketConnected(): Boolean

    fun observeSocketConnection(): Flow<Boolean>

    fun observeRealtimeMessages(): Flow<RealtimeMessage>

    fun observeIsSeenRealtimeMessages(): Flow<IsSeenRealtimeMessage>

    /**
     * Returns nothing, so callers see the result only through the realtime flows.
     */
    suspend fun sendChatMessage(
        conversationId: String,
        messageType: String,
        content: String?,
        replyToMessageId: String?,
        metadata: String?,
    )

    suspend fun sendIsSeen(conversationId: String, lastReadMessageId: String)

    suspend fun disconnectSocket()
}
