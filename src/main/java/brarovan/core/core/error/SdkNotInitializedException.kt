/*
 * Fixed to SDK_NOT_INITIALIZED, so it takes no arguments.
 */
package brarovan.core.core.error

class SdkNotInitializedException : BraroVanException(BraroVanError.SDK_NOT_INITIALIZED)
