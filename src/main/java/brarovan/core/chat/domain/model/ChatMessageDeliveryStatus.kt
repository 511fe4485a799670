/*
 * Delivery states of a message; the enum itself enforces no order between them.
 */
package brarovan.core.chat.domain.model

enum class ChatMessageDeliveryStatus {
    SENDING,
    SENT,
    FAILED
}
