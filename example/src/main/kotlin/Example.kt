/*
 * Runs one full session of the library for the user in the first argument, chatting with the user
 * in the second. The core and the user-saving use case come from the same isolated Koin container.
 * init must come before every other core call. The two collectors are started before the message
 * is sent and are cancelled before the socket is closed and the core is disposed.
 */
import brarovan.core.BraroVanCore
import brarovan.core.BraroVanCoreConfig
import brarovan.core.chat.domain.usecase.SavePinqponqUserUseCase
import brarovan.core.core.data.di.createIsolatedKoin
import java.util.Base64
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** An unsigned token whose payload's nameid claim is the user id; the chat server stand-in checks no signature. */
fun unsignedToken(userId: String): String {
    // The token parts are URL-safe Base64 without padding. The third part is fixed text, so for
    // user 7 the payload part encodes {"nameid":"7"}.
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val header = encoder.encodeToString("""{"alg":"none"}""".toByteArray())
    return "$header.${encoder.encodeToString("""{"nameid":"$userId"}""".toByteArray())}.unsigned"
}

/** Runs every public call of the library as one user chatting with a peer: `Example <my user id> <peer user id>`. */
fun main(args: Array<String>) = runBlocking {
    // Destructuring an array needs at least two arguments: with fewer, component2 throws, and any
    // extra arguments are ignored.
    val (me, peer) = args
    val koin = createIsolatedKoin().koin
    val core = koin.get<BraroVanCore>()
    val saveUser = koin.get<SavePinqponqUserUseCase>()

    core.init(BraroVanCoreConfig.Builder().setToken(unsignedToken(me)).build())
    println("init: initialized=${core.isInitialized} userId=${core.currentUserId}")
    // Both users are saved before createChat, because the server refuses unknown user ids when it
    // creates a conversation.
    saveUser(me, "User $me")
    saveUser(peer, "User $peer")
    println("saved users: $me, $peer")
    val users = core.getUsers(displayName = null, page = 1, size = 20)
    println("users: ${users.items.map { it.userId }} (total ${users.totalCount})")
    val chat = core.createChat(otherProjectUserIds = listOf(peer), conversationType = "DIRECT")
    println("chat with $peer: ${chat.conversationGuid}")

    core.connectSocket()
    println("socket connected: ${core.isSocketConnected()}")
    val watchers = listOf(
        launch(start = CoroutineStart.UNDISPATCHED) {
            core.observeRealtimeMessages().collect {
                println("message ${it.messageId} from ${it.senderUserId}: ${it.content} metadata=${it.metadata}")
            }
        },
        launch(start = CoroutineStart.UNDISPATCHED) {
            core.observeIsSeenRealtimeMessages().collect {
                println("read receipt: ${it.senderUserId} has read up to ${it.lastReadMessageId}")
            }
        },
    )
    core.sendChatMessage(chat.conversationGuid, "Text", "Hello from $me", metadata = """{"sentBy":"$me"}""")
    println("sent a message; waiting for $peer")
    delay(5_000)

    val history = core.getMessages(chat.conversationGuid, page = 1, size = 50)
    println("history (${history.totalCount}): ${history.items.map { "${it.senderUserId}: ${it.content}" }}")
    // Messages come oldest first, so the last item of page 1 is the newest message only while the
    // chat holds at most 50.
    history.items.lastOrNull()?.let {
        core.sendIsSeen(chat.conversationGuid, it.id)
        println("read up to ${it.id}")
    }
    delay(5_000)
    val conversations = core.fetchConversations()
    println("conversations: ${conversations.map { "${it.conversationGuid} last=${it.lastMessage?.content}" }}")

    // runBlocking waits for its child coroutines, so the collectors are cancelled here or main
    // would not return.
    watchers.forEach { it.cancel() }
    core.disconnectSocket()
    println("socket connected: ${core.isSocketConnected()}")
    core.dispose()
    println("disposed: initialized=${core.isInitialized}")
}
