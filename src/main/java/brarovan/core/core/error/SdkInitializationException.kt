/*
 * Initialization failure whose optional cause keeps the original throwable for stack traces.
 */
package brarovan.core.core.error

class SdkInitializationException(
    error: BraroVanError,
    cause: Throwable? = null
) : BraroVanException(error, cause)
