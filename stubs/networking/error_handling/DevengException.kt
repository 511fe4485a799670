/*
 * Part of the stand-in for the maker's networking library (see networking.DevengNetworkingModule).
 */
package error_handling

import io.ktor.http.HttpStatusCode

sealed class DevengUiError(val message: String) {
    class UnknownError(message: String) : DevengUiError(message)
}

class DevengException(val error: DevengUiError) : Exception(error.message)

/** Turns a failed response or a network failure into the error the caller throws. */
class DevengExceptionHandler {
    fun handleHttpException(message: String?, status: HttpStatusCode): DevengUiError =
        DevengUiError.UnknownError(message ?: "HTTP ${status.value} ${status.description}")

    fun handleNetworkException(e: Exception): DevengUiError =
        DevengUiError.UnknownError(e.message ?: e.toString())
}
