/*
 * Reads a user id from a three-part dotted token: the middle part is Base64url-decoded by hand,
 * then parsed as JSON into TokenClaims.
 */
package brarovan.core.core.util

import kotlinx.serialization.json.Json

fun extractUserIdFromToken(token: String): String {
    val parts = token.split(".")
    if (parts.size != 3) throw IllegalArgumentException("Invalid token format")

    val payload = parts[1]
    val decoded = decodeBase64Url(payload)
    val claims = tokenJson.decodeFromString<TokenClaims>(decoded)

    // A payload without nameid yields an empty string, not an error.
    return claims.userId ?: ""
}

private fun decodeBase64Url(base64Url: String): String {
    val mod = base64Url.length % 4
    // Pads to a multiple of four: length 10 has mod 2, so two '=' are added.
    val padded = base64Url + "=".repeat((4 - mod) % 4)
    val normalized = padded.replace('-', '+').replace('_', '/')
    val decodedBytes = decodeBase64Bytes(normalized)

    return decodedBytes.decodeToString()
}

private val tokenJson = Json { ignoreUnknownKeys = true }

private fun decodeBase64Bytes(base64: String): ByteArray {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    val cleanInput = base64.trimEnd('=')
    // Each character carries 6 bits, so 6 characters give 36/8 = 4 bytes.
    val totalBytes = cleanInput.length * 6 / 8
    val result = ByteArray(totalBytes)
    var buffer = 0
    var bits = 0
    var pos = 0

    for (ch in cleanInput) {
        val value = chars.indexOf(ch)
        // Characters outside the Base64 alphabet are skipped
        if (value >= 0) {
            buffer = buffer shl 6
            buffer = buffer or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // With 8 bits buffered, the top unread 8 become one byte; the rest wait for the
                // next character.
                result[pos++] = ((buffer shr bits) and 0xFF).toByte()
            }
        }
    }
    return result
}
