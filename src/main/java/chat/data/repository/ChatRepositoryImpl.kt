/*
 * Implements the chat repository on top of two remote sources: a request-style service for users,
 * conversations and message history, and a socket service for live messages, read receipts and
 * sending. Service responses are turned into domain models by the injected mappers, while socket
 * payloads are mapped inline. The class keeps no mutable state of its own. The initialization
 * storage supplies the current user id and the switch that controls logging.
 */
package chat.data.repository

import core.domain.pagination.model.PagedList
import core.domain.pagination.model.mapItems
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import brarovan.core.chat.data.datasource.remote.ChatService
import brarovan.core.chat.data.datasource.remote.ChatSocketService
import brarovan.core.chat.data.datasource.remote.model.mapper.ChatUserMapper
import brarovan.core.chat.data.datasource.remote.model.mapper.ConversationMapper
import brarovan.core.chat.data.datasource.remote.model.mapper.MessageMapper
import brarovan.core.chat.data.datasource.remote.model.ws.SendMessageRequest
import brarovan.core.chat.domain.model.ChatMessage
import brarovan.core.chat.domain.model.Conversation
import brarovan.core.chat.domain.model.IsSeenRealtimeMessage
import brarovan.core.chat.domain.model.MessageMedia
import brarovan.core.chat.domain.model.RealtimeMessage
import brarovan.core.chat.domain.model.User
import brarovan.core.chat.domain.repository.ChatRepository
import brarovan.core.core.data.local.keyvaluestorage.InitializationStorage

internal class ChatRepositoryImpl(
    private val chatService: ChatService,
    private val chatSocketService: ChatSocketService,
    private val conversationMapper: ConversationMapper,
    private val chatUserMapper: ChatUserMapper,
    private val messageMapper: MessageMapper,
    private val initializationStorage: InitializationStorage,
) : ChatRepository {

    override suspend fun saveUser(userId: String, displayName: String, profilePictureUrl: String?) {
        chatService.saveUser(userId, displayName, profilePictureUrl)
    }

    override suspend fun getUsers(displayName: String?, page: Int?, size: Int?): PagedList<User> {
        val response = chatService.getUsers(displayName = displayName, page = page, size = size)
        // mapItems converts each returned item through the user mapper and keeps the result as a
        // PagedList, so callers still receive the paging data of the response.
        return response.mapItems { chatUserMapper.mapToChatUser(it) }
    }

    override suspend fun createConversation(
        otherProjectUserIds: List<String>,
        conversationTitle: String?,
        conversationType: String,
        conversationPicture: String?,
    ): Conversation {
        // The start and ready lines both read the user id from storage when they run. If the
        // service call throws, only the starting line is printed.
        log(
            "direct chat starting: " +
                "initiator=${initializationStorage.userId} " +
                "otherUserIds=$otherProjectUserIds " +
                "type=$conversationType",
        )
        val conversationResponse = chatService.createConversation(
            otherProjectUserIds = otherProjectUserIds,
            conversationTitle = conversationTitle,
            conversationType = conversationType,
            conversationPicture = conversationPicture,
        )
        log(
            "direct chat ready: " +
                "initiator=${initializationStorage.userId} " +
                "otherUserIds=$otherProjectUserIds " +
                "conversationGuid=${conversationResponse.conversationGuid}",
        )

        // The title, type and picture passed in are handed to the mapper along with the response,
        // so the Conversation carries the values that were sent.
        return conversationMapper.mapToConversation(
            createConversationResponse = conversationResponse,
            conversationTitle = conversationTitle,
            conversationType = conversationType,
            conversationPicture = conversationPicture,
        )
    }

    override suspend fun fetchConversations(): List<Conversation> {
        // Only page 1 with 20 items is requested, and .items drops the paging wrapper. A user with
        // 25 conversations therefore gets back the 20 the service returns first.
        val response = chatService.fetchConversations(CONVERSATIONS_FIRST_PAGE, CONVERSATIONS_PAGE_SIZE)
        return response.mapItems { conversationMapper.mapToConversation(it) }.items
    }

    override suspend fun getMessages(
        conversationId: String,
        page: Int,
        size: Int,
        afterMessageId: String?,
    ): PagedList<ChatMessage> {
        val response = chatService.getMessages(
            conversationId = conversationId,
            page = page,
            size = size,
            afterMessageId = afterMessageId,
        )
        return response.mapItems { messageMapper.mapToMessage(it) }
    }

    override suspend fun connectSocket() {
        chatSocketService.connect()
    }

    /**
     * Reads the socket service's current flag once. Use observeSocketConnection to follow later
     * changes.
     */
    override fun isSocketConnected(): Boolean = chatSocketService.isConnected

    override fun observeSocketConnection(): Flow<Boolean> = chatSocketService.connectionState

    /**
     * Each incoming socket message is copied field by field into a domain RealtimeMessage. Media
     * is built only when the payload has it, and metadata is turned back into JSON text with
     * toString.
     */
    override fun observeRealtimeMessages(): Flow<RealtimeMessage> =
        chatSocketService.incomingMessages.map { message ->
            RealtimeMessage(
                messageId = message.messageId,
                conversationId = message.conversationId,
                messageType = message.messageType,
                content = message.content,
                senderUserId = message.senderUserId,
                sentAt = message.sentAt,
                media = message.media?.let { media ->
                    MessageMedia(
                        thumbUrl = media.thumbUrl,
                        storageUrl = media.storageUrl,
                        mimeType = media.mimeType,
                        fileName = media.fileName,
                        sizeBytes = media.sizeBytes,
                        durationSeconds = media.durationSeconds,
                    )
                },
                metadata = message.metadata?.toString(),
            )
        }
    /**
     * Read receipts are mapped one to one, so each socket event yields exactly one
     * IsSeenRealtimeMessage.
     */
    override fun observeIsSeenRealtimeMessages(): Flow<IsSeenRealtimeMessage> =
        chatSocketService.isSeenMessages.map { message ->
            IsSeenRealtimeMessage(
               conversationId = message.conversationId,
               senderUserId = message.senderUserId,
               lastReadMessageId = message.lastReadMessageId,
               readAt = message.readAt,
            )
        }

    override suspend fun sendIsSeen(conversationId: String, lastReadMessageId: String) {
        chatSocketService.sendIsSeen(conversationId, lastReadMessageId)
    }

    override suspend fun sendChatMessage(
        conversationId: String,
        messageType: String,
        content: String?,
        replyToMessageId: String?,
        metadata: String?,
    ) {
        // The metadata string is parsed into a JSON element before the request is built. Malformed
        // text makes parseToJsonElement throw, so the send is abandoned before it reaches the
        // socket. Null metadata is sent as null.
        chatSocketService.sendMessage(
            SendMessageRequest(
                conversationId = conversationId,
                messageType = messageType,
                content = content,
                replyToMessageId = replyToMessageId,
                metadata = metadata?.let { metadataJson.parseToJsonElement(it) },
            ),
        )
    }

    override suspend fun disconnectSocket() {
        chatSocketService.disconnect()
    }

    /**
     * enableLogs is checked on every call, so changing it in storage takes effect on the next log
     * line. Output goes to standard output with LOG_TAG in front.
     */
    private fun log(message: String) {
        if (!initializationStorage.enableLogs) return
        println("$LOG_TAG $message")
    }

    private companion object {
        const val CONVERSATIONS_FIRST_PAGE = 1
        const val CONVERSATIONS_PAGE_SIZE = 20
        const val LOG_TAG = "[BraroVan]"
        /**
         * A single Json instance is built once in the companion and shared by every send.
         */
        val metadataJson = Json { ignoreUnknownKeys = true }
    }
}
