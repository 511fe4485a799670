/*
 * Converts a remote message item into the domain ChatMessage, copying fields directly and mapping
 * optional media through the private helper.
 */
package brarovan.core.chat.data.datasource.remote.model.mapper

import brarovan.core.chat.data.datasource.remote.model.MessageItemResponse
import brarovan.core.chat.data.datasource.remote.model.MessageMediaResponse
import brarovan.core.chat.domain.model.ChatMessage
import brarovan.core.chat.domain.model.MessageMedia

internal class MessageMapper {

    fun mapToMessage(response: MessageItemResponse): ChatMessage {
        // media stays null when the response has none. Metadata, whatever its wire type, is passed
        // on in its toString form, or as null when absent.
        return ChatMessage(
            id = response.id,
            content = response.content,
            senderUserId = response.senderUserId,
            createdAt = response.createdAt,
            messageType = response.messageType,
            media = response.media?.let { mapToMessageMedia(it) },
            isDeleted = response.isDeleted,
            metadata = response.metadata?.toString()
        )
    }

    /**
     * Copies each media field one-to-one with no conversion.
     */
    private fun mapToMessageMedia(response: MessageMediaResponse): MessageMedia {
        return MessageMedia(
            thumbUrl = response.thumbUrl,
            storageUrl = response.storageUrl,
            mimeType = response.mimeType,
            fileName = response.fileName,
            sizeBytes = response.sizeBytes,
            durationSeconds = response.durationSeconds
        )
    }
}
