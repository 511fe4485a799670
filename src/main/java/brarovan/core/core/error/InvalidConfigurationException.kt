/*
 * Configuration failure that carries only a BraroVanError and never a cause.
 */
package brarovan.core.core.error

class InvalidConfigurationException(
    error: BraroVanError,
) : BraroVanException(error)
