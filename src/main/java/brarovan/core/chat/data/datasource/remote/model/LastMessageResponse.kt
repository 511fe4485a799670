/*
 * Four-string message record that kotlinx.serialization maps to and from matching object keys.
 */
package brarovan.core.chat.data.datasource.remote.model

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing.
 */
@Serializable
data class LastMessageResponse(
    val content: String,
    val messageType: String,
    val senderUserId: String,
    val createdAt: String,
)
