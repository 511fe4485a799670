/*
 * Lists SDK failures, each pairing a numeric code with the message that BraroVanException hands to
 * Exception. The 1xxx codes cover setup, 2xxx cover token and user ID checks, and 3xxx cover chat
 * user ID lists.
 */
package brarovan.core.core.error

enum class BraroVanError(val code: Int, val message: String) {
    INITIALIZATION_FAILED(1001, "SDK initialization failed."),
    SDK_NOT_INITIALIZED(1002, "SDK not initialized. Call init() first."),
    INVALID_CLIENT_TOKEN(2001, "Client token must not be empty."),
    INVALID_USER_ID(2002, "User ID must not be empty."),
    INVALID_USER_IDS(3002, "At least one other user ID must be provided."),
    EMPTY_USER_ID(3003, "User IDs must not be empty or blank."),
    DUPLICATE_USER_ID(3004, "Duplicate user IDs are not allowed."),
    SELF_USER_ID_INCLUDED(
        3005,
        "Cannot create a chat with yourself. Do not include the current user's ID."
    ),
}
