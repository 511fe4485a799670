/*
 * Outgoing request that marks a conversation as read up to a given message.
 */
package brarovan.core.chat.data.datasource.remote.model.ws

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class IsSeenRequest(
    val conversationId : String,
    @EncodeDefault
    val messageType : String = "IsSeen",
    val lastReadMessageId: String
)
