package brarovan.core

import java.util.Base64

/** An unsigned three-part token whose payload carries the given nameid claim. */
fun tokenFor(userId: String): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
    // userId goes into the JSON unescaped, so it must not contain quotes or backslashes.
    val payload = encoder.encodeToString("""{"nameid":"$userId","role":"user"}""".toByteArray())
    return "$header.$payload.unsigned"
}

fun configFor(token: String): BraroVanCoreConfig = BraroVanCoreConfig.Builder().setToken(token).build()
