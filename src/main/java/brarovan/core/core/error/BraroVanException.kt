/*
 * Base SDK exception whose message always comes from its error.
 */
package brarovan.core.core.error

open class BraroVanException(
    val error: BraroVanError,
    cause: Throwable? = null
) : Exception(error.message, cause)
