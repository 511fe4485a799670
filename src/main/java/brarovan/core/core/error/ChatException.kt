/*
 * Chat-specific BraroVanException that can wrap the underlying cause.
 */
package brarovan.core.core.error

class ChatException(
    error: BraroVanError,
    cause: Throwable? = null
) : BraroVanException(error, cause)
