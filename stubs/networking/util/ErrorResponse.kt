/*
 * Part of the stand-in for the maker's networking library (see networking.DevengNetworkingModule).
 */
package util

import kotlinx.serialization.Serializable

/** The body of a failed response: {"message": "..."}. */
@Serializable
data class ErrorResponse(val message: String? = null)
