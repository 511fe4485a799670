/*
 * Stand-in for the chat server that the library talks to (REST API and WebSocket), which cannot be
 * had here. It keeps users, conversations, messages and read positions in memory and serves the
 * endpoints and frames of the library's wire. Its wire types are its own: it does not import the
 * library's classes, so a mismatch between the two shows as a failure. Sign-in is not rebuilt:
 * the user is the token payload's nameid claim, and no signature is checked.
 * It listens on 127.0.0.1 at the port in the system property chat.port (0 = any free port).
 */
package chatserver

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class SaveUserBody(val userId: String, val displayName: String, val profilePictureUrl: String? = null)

@Serializable
data class UserItem(val projectUserId: String, val displayName: String, val profilePictureUrl: String?)

@Serializable
data class Page<T>(val items: List<T>, val page: Int, val size: Int, val totalCount: Int)

@Serializable
data class CreateConversationBody(
    val otherProjectUserIds: List<String>,
    val conversationTitle: String? = null,
    val conversationType: String,
    val conversationPicture: String? = null,
)

@Serializable
data class ConversationCreated(val conversationGuid: String)

@Serializable
data class LastMessageItem(val content: String, val messageType: String, val senderUserId: String, val createdAt: String)

@Serializable
data class ConversationItem(
    val conversationGuid: String,
    val conversationTitle: String?,
    val conversationType: String?,
    val conversationPicture: String?,
    val lastMessage: LastMessageItem?,
)

@Serializable
data class MessageItem(
    val id: String,
    val messageType: String,
    val content: String?,
    val isSeen: Boolean,
    val senderUserId: String,
    val media: JsonElement?,
    val isDeleted: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val metaData: JsonElement?,
)

@Serializable
data class ErrorBody(val message: String)

/** Any frame a client sends: a health-check answer, a read receipt or a chat message. */
@Serializable
data class ClientFrame(
    val event: String = "",
    val messageType: String = "",
    val conversationId: String? = null,
    val content: String? = null,
    val replyToMessageId: String? = null,
    val forwardMessageId: String? = null,
    val metaData: JsonElement? = null,
    val lastReadMessageId: String? = null,
)

@Serializable
data class MessagePush(
    val event: String,
    val messageId: String,
    val conversationId: String,
    val messageType: String,
    val content: String?,
    val senderUserId: String,
    val replyToMessageId: String?,
    val forwardMessageId: String?,
    val sentAt: String,
    val metaData: JsonElement?,
)

@Serializable
data class IsSeenPush(
    val messageType: String,
    val conversationId: String,
    val senderUserId: String,
    val lastReadMessageId: String,
    val readAt: String,
)

class StoredConversation(
    val guid: String,
    val title: String?,
    val type: String,
    val picture: String?,
    val participants: Set<String>,
    val messages: MutableList<MessagePush> = mutableListOf(),
    /** Index of the last message each participant has read. */
    val readUpTo: MutableMap<String, Int> = mutableMapOf(),
)

class ApiError(val status: HttpStatusCode, message: String) : Exception(message)

private val wireJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** The server's state; every read and change holds its lock. */
class ChatStore {
    private val users = LinkedHashMap<String, UserItem>()
    private val conversations = LinkedHashMap<String, StoredConversation>()
    private val sockets = mutableMapOf<String, MutableSet<WebSocketSession>>()

    @Synchronized
    fun saveUser(body: SaveUserBody) {
        users[body.userId] = UserItem(body.userId, body.displayName, body.profilePictureUrl)
    }

    @Synchronized
    fun users(displayName: String?): List<UserItem> =
        users.values.filter { displayName == null || it.displayName.contains(displayName, ignoreCase = true) }

    @Synchronized
    fun createConversation(caller: String, body: CreateConversationBody): String {
        body.otherProjectUserIds.firstOrNull { it !in users }?.let {
            throw ApiError(HttpStatusCode.BadRequest, "Unknown user id: $it")
        }
        val participants = body.otherProjectUserIds.toSet() + caller
        if (body.conversationType.equals("DIRECT", ignoreCase = true)) {
            conversations.values.firstOrNull {
                it.type.equals("DIRECT", ignoreCase = true) && it.participants == participants
            }?.let { return it.guid }
        }
        val guid = UUID.randomUUID().toString()
        conversations[guid] =
            StoredConversation(guid, body.conversationTitle, body.conversationType, body.conversationPicture, participants)
        return guid
    }

    @Synchronized
    fun conversationsOf(caller: String): List<ConversationItem> =
        conversations.values.filter { caller in it.participants }.map { conversation ->
            val last = conversation.messages.lastOrNull()
            ConversationItem(
                conversation.guid, conversation.title, conversation.type, conversation.picture,
                last?.let { LastMessageItem(it.content ?: "", it.messageType, it.senderUserId, it.sentAt) },
            )
        }

    @Synchronized
    fun messages(caller: String, conversationId: String, afterMessageId: String?): List<MessageItem> {
        val conversation = conversationOf(caller, conversationId)
        val items = conversation.messages.mapIndexed { index, message ->
            val seen = conversation.readUpTo.any { (reader, upTo) -> reader != message.senderUserId && upTo >= index }
            MessageItem(
                message.messageId, message.messageType, message.content, seen, message.senderUserId,
                null, false, message.sentAt, message.sentAt, message.metaData,
            )
        }
        return if (afterMessageId == null) items else items.dropWhile { it.id != afterMessageId }.drop(1)
    }

    /** Stores a chat message and gives the sockets of the other participants to push it to. */
    @Synchronized
    fun addMessage(caller: String, frame: ClientFrame): Pair<MessagePush, List<WebSocketSession>> {
        val conversation = conversationOf(caller, frame.conversationId ?: "")
        val message = MessagePush(
            frame.event, UUID.randomUUID().toString(), conversation.guid, frame.messageType, frame.content, caller,
            frame.replyToMessageId, frame.forwardMessageId, Instant.now().toString(), frame.metaData,
        )
        conversation.messages += message
        return message to socketsOfOthers(caller, conversation)
    }

    /** Records how far the caller has read and gives the others' sockets to tell. */
    @Synchronized
    fun markRead(caller: String, frame: ClientFrame): Pair<IsSeenPush, List<WebSocketSession>> {
        val conversation = conversationOf(caller, frame.conversationId ?: "")
        val index = conversation.messages.indexOfFirst { it.messageId == frame.lastReadMessageId }
        if (index < 0) throw ApiError(HttpStatusCode.NotFound, "Unknown message: ${frame.lastReadMessageId}")
        conversation.readUpTo[caller] = maxOf(index, conversation.readUpTo[caller] ?: -1)
        val receipt = IsSeenPush("IsSeen", conversation.guid, caller, frame.lastReadMessageId!!, Instant.now().toString())
        return receipt to socketsOfOthers(caller, conversation)
    }

    @Synchronized
    fun open(user: String, session: WebSocketSession) {
        sockets.getOrPut(user) { mutableSetOf() } += session
    }

    @Synchronized
    fun close(user: String, session: WebSocketSession) {
        sockets[user]?.remove(session)
    }

    private fun conversationOf(caller: String, conversationId: String): StoredConversation {
        val conversation = conversations[conversationId]
            ?: throw ApiError(HttpStatusCode.NotFound, "Unknown conversation: $conversationId")
        if (caller !in conversation.participants) {
            throw ApiError(HttpStatusCode.Forbidden, "Not a participant of conversation $conversationId")
        }
        return conversation
    }

    private fun socketsOfOthers(caller: String, conversation: StoredConversation): List<WebSocketSession> =
        (conversation.participants - caller).flatMap { sockets[it].orEmpty() }
}

/** The nameid claim of the bearer token's payload, or null when there is none. */
fun userIdOf(authorization: String?): String? = runCatching {
    val payload = authorization!!.removePrefix("Bearer ").split(".")[1]
    val claims = wireJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject
    claims["nameid"]!!.jsonPrimitive.content.ifBlank { null }
}.getOrNull()

private suspend fun ApplicationCall.answer(block: suspend (caller: String) -> Unit) {
    val caller = userIdOf(request.headers["Authorization"])
        ?: return respond(HttpStatusCode.Unauthorized, ErrorBody("The token carries no user id"))
    try {
        block(caller)
    } catch (e: ApiError) {
        respond(e.status, ErrorBody(e.message ?: e.status.description))
    }
}

private fun <T> List<T>.page(call: ApplicationCall): Page<T> {
    val page = call.request.queryParameters["page"]?.toInt() ?: 1
    val size = call.request.queryParameters["size"]?.toInt() ?: 20
    return Page(drop((page - 1) * size).take(size), page, size, this.size)
}

private suspend fun push(text: String, sessions: List<WebSocketSession>) {
    sessions.forEach { runCatching { it.send(Frame.Text(text)) } }
}

fun Application.chatServer(store: ChatStore) {
    install(ContentNegotiation) { json(wireJson) }
    install(WebSockets)
    routing {
        post("/api/chat/Chat/SaveUser") {
            call.answer { store.saveUser(call.receive()); call.respond(HttpStatusCode.OK) }
        }
        get("/api/user/User/GetUsers") {
            call.answer { call.respond(store.users(call.request.queryParameters["displayName"]).page(call)) }
        }
        post("/api/chat/Conversation/CreateConversation") {
            call.answer { caller -> call.respond(ConversationCreated(store.createConversation(caller, call.receive()))) }
        }
        get("/api/chat/Conversation/GetConversations") {
            call.answer { caller -> call.respond(store.conversationsOf(caller).page(call)) }
        }
        get("/api/chat/Conversation/GetMessages") {
            call.answer { caller ->
                val query = call.request.queryParameters
                call.respond(store.messages(caller, query["conversationId"] ?: "", query["afterMessageId"]).page(call))
            }
        }
        webSocket("/ws") {
            val user = userIdOf(call.request.headers["Authorization"])
                ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "The token carries no user id"))
            store.open(user, this)
            try {
                send(Frame.Text("""{"messageType":"HealthCheck"}"""))
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    try {
                        val message = wireJson.decodeFromString<ClientFrame>(frame.readText())
                        when {
                            message.messageType.equals("HealthCheck", ignoreCase = true) -> Unit
                            message.messageType.equals("IsSeen", ignoreCase = true) ->
                                store.markRead(user, message).let { (receipt, to) -> push(wireJson.encodeToString(receipt), to) }
                            else ->
                                store.addMessage(user, message).let { (pushed, to) -> push(wireJson.encodeToString(pushed), to) }
                        }
                    } catch (e: Exception) {
                        println("[chat-server] frame from $user refused: ${e.message}")
                    }
                }
            } finally {
                store.close(user, this)
            }
        }
    }
}

/** Starts the server on 127.0.0.1 at the given port (0 = any free port). */
fun startChatServer(port: Int): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = port, host = "127.0.0.1") { chatServer(ChatStore()) }.start(wait = false)

fun main() {
    val server = startChatServer(System.getProperty("chat.port")?.toInt() ?: 8080)
    val port = runBlocking { server.engine.resolvedConnectors().first().port }
    println("chat server stand-in on http://127.0.0.1:$port (WebSocket ws://127.0.0.1:$port/ws)")
    Thread.currentThread().join()
}
