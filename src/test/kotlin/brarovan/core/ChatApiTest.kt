/*
 * Tests each public call after init against the local chat server. Alice is the core's user and
 * bob is a raw WebSocket peer, both set up by ChatServerTest. Users carry the run suffix, so data
 * left on the shared server by other tests stays out of searches and lists. Where a socket frame
 * changes stored state, the REST read is polled with eventually, because it can run before the
 * server has handled the frame.
 */
package brarovan.core

import com.russhwolf.settings.Settings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Every public call past init, each through BraroVanCore and the use cases against the chat server stand-in. */
class ChatApiTest : ChatServerTest() {

    @Test
    fun `saving a user stores it and saving again updates it`() = runBlocking<Unit> {
        // Alice was already saved in setup, so this save with the same id replaces her name and
        // adds a picture instead of adding a second user.
        saveUser(alice, "Alice Renamed $run", "https://pictures.example/alice.png")

        // single() also checks that the search by the new name finds only her.
        val stored = core.getUsers("Alice Renamed $run", 1, 10).items.single()
        assertEquals(alice, stored.userId)
        assertEquals("https://pictures.example/alice.png", stored.profilePictureUrl)
    }

    @Test
    fun `users are searched by display name and paged`() = runBlocking<Unit> {
        saveUser("carol-$run", "Carol $run")

        // The search matches part of the name, ignoring case. The uppercased suffix matches Alice,
        // Bob and Carol, a total of 3. Users keep the order in which they were saved, so with size
        // 2, page 2 holds only Carol.
        val secondPage = core.getUsers(run.uppercase(), 2, 2)

        assertEquals(3, secondPage.totalCount)
        assertEquals(2, secondPage.page)
        assertEquals(listOf("carol-$run"), secondPage.items.map { it.userId })
    }

    @Test
    fun `a direct chat is created once and fetched afterwards`() = runBlocking<Unit> {
        val created = core.createChat(listOf(bob), "Support", "DIRECT")

        assertTrue(created.conversationGuid.isNotBlank())
        assertEquals("Support", created.conversationTitle)
        // The second call has no title but returns the same guid, because the server reuses a
        // direct chat that has the same participant set.
        assertEquals(created.conversationGuid, core.createChat(listOf(bob), conversationType = "DIRECT").conversationGuid)
    }

    @Test
    fun `conversations are listed with their last message`() = runBlocking<Unit> {
        val chat = core.createChat(listOf(bob), conversationType = "DIRECT")
        peer.connect()
        peer.sendMessage(chat.conversationGuid, "first")
        peer.sendMessage(chat.conversationGuid, "latest")

        // Bob's frames are stored after they arrive, so the check is retried until "latest" is the
        // last message.
        eventually { core.fetchConversations().single().lastMessage?.content == "latest" }
        assertEquals(bob, core.fetchConversations().single().lastMessage?.senderUserId)
    }

    @Test
    fun `messages are read oldest first, by page or after a message`() = runBlocking<Unit> {
        val chat = core.createChat(listOf(bob), conversationType = "DIRECT")
        peer.connect()
        listOf("m1", "m2", "m3").forEach { peer.sendMessage(chat.conversationGuid, it) }
        eventually { core.getMessages(chat.conversationGuid, 1, 10).totalCount == 3 }

        val firstPage = core.getMessages(chat.conversationGuid, 1, 2)
        // afterMessageId excludes the named message itself, so after m1 come m2 and m3.
        val afterFirst = core.getMessages(chat.conversationGuid, 1, 10, afterMessageId = firstPage.items[0].id)

        assertEquals(listOf("m1", "m2"), firstPage.items.map { it.content })
        assertEquals(listOf("m2", "m3"), afterFirst.items.map { it.content })
    }

    @Test
    fun `the socket connects and disconnects and its state is followed`() = runBlocking<Unit> {
        core.connectSocket()
        assertTrue(core.isSocketConnected())
        withTimeout(5_000) { core.observeSocketConnection().first { it } }

        core.disconnectSocket()

        assertFalse(core.isSocketConnected())
        // Right after disconnect, the flow's current value is already false.
        assertFalse(core.observeSocketConnection().first())
    }

    @Test
    fun `a sent message shows at once and reaches the peer, and the peer's reply arrives`() = runBlocking<Unit> {
        val chat = core.createChat(listOf(bob), conversationType = "DIRECT")
        core.connectSocket()
        peer.connect()
        // take(2) expects alice's own message first, emitted locally, and then bob's reply pushed
        // by the server.
        val received = async(start = CoroutineStart.UNDISPATCHED) { core.observeRealtimeMessages().take(2).toList() }

        core.sendChatMessage(chat.conversationGuid, "Text", "hi bob", metadata = """{"mood":"happy"}""")
        val atPeer = peer.next()
        peer.sendMessage(chat.conversationGuid, "hi alice")

        assertEquals("hi bob", atPeer.text("content"))
        assertEquals(alice, atPeer.text("senderUserId"))
        // Metadata given as a JSON string reaches the peer as a JSON object under metaData, not as
        // an escaped string.
        assertEquals("""{"mood":"happy"}""", atPeer["metaData"].toString())
        val (optimistic, reply) = withTimeout(5_000) { received.await() }
        // The sender's own message is emitted with an id starting with optimistic_, not with the
        // server's id.
        assertTrue(optimistic.messageId.startsWith("optimistic_"))
        assertEquals(alice to "hi bob", optimistic.senderUserId to optimistic.content)
        assertEquals(bob to "hi alice", reply.senderUserId to reply.content)
    }

    @Test
    fun `read receipts go both ways`() = runBlocking<Unit> {
        val chat = core.createChat(listOf(bob), conversationType = "DIRECT")
        core.connectSocket()
        peer.connect()
        // Filtering by sender skips alice's own optimistic message, which the same flow would emit
        // first.
        val fromBob = async(start = CoroutineStart.UNDISPATCHED) { core.observeRealtimeMessages().first { it.senderUserId == bob } }
        val bobHasRead = async(start = CoroutineStart.UNDISPATCHED) { core.observeIsSeenRealtimeMessages().first() }

        peer.sendMessage(chat.conversationGuid, "seen?")
        val bobsMessageId = withTimeout(5_000) { fromBob.await() }.messageId
        core.sendIsSeen(chat.conversationGuid, bobsMessageId)
        val receiptAtPeer = peer.next()
        core.sendChatMessage(chat.conversationGuid, "Text", "yes")
        // Bob's push carries the server's id of alice's message. His receipt must name that id,
        // because the server looks it up among the stored messages.
        val alicesMessageId = peer.next().text("messageId")
        peer.send("""{"conversationId":"${chat.conversationGuid}","messageType":"IsSeen","lastReadMessageId":"$alicesMessageId"}""")

        assertEquals(listOf("IsSeen", alice, bobsMessageId), listOf("messageType", "senderUserId", "lastReadMessageId").map { receiptAtPeer.text(it) })
        val receiptAtCore = withTimeout(5_000) { bobHasRead.await() }
        assertEquals(bob to alicesMessageId, receiptAtCore.senderUserId to receiptAtCore.lastReadMessageId)
    }

    @Test
    fun `dispose forgets the user, keeps the host app's settings, and a new init talks to the server as the new user`() = runBlocking<Unit> {
        saveUser("carol-$run", "Carol $run")
        core.createChat(listOf("carol-$run"), conversationType = "DIRECT")
        // The value written here lets the test check that dispose leaves storage it does not own
        // untouched.
        val hostSettings = Settings()
        hostSettings.putString("host_theme", "dark")

        core.dispose()
        assertEquals("", core.currentUserId)
        assertEquals("dark", hostSettings.getStringOrNull("host_theme"))
        core.init(configFor(tokenFor(bob)))

        assertEquals(bob, core.currentUserId)
        // Bob has no conversation in this run, so the empty list shows that requests now carry
        // bob's token.
        assertEquals(emptyList(), core.fetchConversations())
    }
}
