/*
 * Holds the user id read from a token payload's "nameid" field.
 */
package brarovan.core.core.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenClaims(
    @SerialName("nameid") val userId: String? = null
)
