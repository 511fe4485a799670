/*
 * Carries a read-receipt event: which sender read which conversation up to which message, and
 * when.
 */
package brarovan.core.chat.data.datasource.remote.model.ws

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any of the four is absent.
 */
@Serializable
data class IsSeenRealtimeMessageResponse(
    val conversationId : String ,
    val senderUserId : String,
    val lastReadMessageId : String,
    val readAt: String
)
