/*
 * Three message delivery states as named in remote data.
 */
package chat.data.datasource.remote.model

enum class ChatMessageDeliveryStatusResponse {
    SENDING,
    SENT,
    FAILED
}
