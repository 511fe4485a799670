/*
 * Serializable data for one media attachment in a send-message payload: storage key, type, name
 * and size, with an optional thumbnail key and duration.
 */
package brarovan.core.chat.data.datasource.remote.model.ws

import kotlinx.serialization.Serializable

/**
 * Because thumbKey and durationSeconds default to null, input may leave them out; the other four
 * fields must be present.
 */
@Serializable
internal data class SendMessageMediaPayload(
    val storageKey: String,
    val thumbKey: String? = null,
    val mimeType: String,
    val fileName: String,
    val sizeBytes: Long,
    val durationSeconds: Int? = null,
)
