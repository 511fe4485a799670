/*
 * Holds a client token and a logging flag, built through the nested Builder, whose setters return
 * the Builder itself so calls chain before build() reads the current values.
 */
package brarovan.core

class BraroVanCoreConfig private constructor(
    internal val token: String,
    internal val enableLogs: Boolean
) {

    class Builder {

        private var token: String = ""
        private var enableLogs: Boolean = false

        fun setToken(token: String) = apply { this.token = token }
        fun enableLogs(enable: Boolean) = apply { this.enableLogs = enable }

        fun build(): BraroVanCoreConfig {
            return BraroVanCoreConfig(
                token = token,
                enableLogs = enableLogs
            )
        }
    }

    companion object {
        /**
         * Builds with the defaults, so no token is set and logs stay off.
         */
        fun build(): BraroVanCoreConfig = Builder().build()
    }
}
