/*
 * Backs InitializationStorage with a multiplatform Settings store. Each property reads or writes
 * one entry whose key comes from PreferencesKeys, and a missing entry reads back as a default.
 */
package brarovan.core.core.data.local.keyvaluestorage

import com.russhwolf.settings.Settings

internal class InitializationStorageImpl(
    private val keyValueStorage: Settings
) : InitializationStorage {

    /**
     * A missing key reads as an empty string, so callers cannot tell an unset token from one set
     * to empty.
     */
    override var token: String
        get() = keyValueStorage.getStringOrNull(PreferencesKeys.TOKEN.key) ?: ""
        set(value) {
            keyValueStorage.putString(PreferencesKeys.TOKEN.key, value)
        }

    override var userId: String
        get() = keyValueStorage.getStringOrNull(PreferencesKeys.USER_ID.key) ?: ""
        set(value) {
            keyValueStorage.putString(PreferencesKeys.USER_ID.key, value)
        }

    /**
     * Reads as false until it is first written.
     */
    override var enableLogs: Boolean
        get() = keyValueStorage.getBooleanOrNull(PreferencesKeys.ENABLE_LOGS.key) ?: false
        set(value) {
            keyValueStorage.putBoolean(PreferencesKeys.ENABLE_LOGS.key, value)
        }

    /**
     * Removes only the three prefixed keys used here; the host app's own keys in the same Settings
     * stay.
     */
    override fun clearStorage() {
        PreferencesKeys.entries.forEach { keyValueStorage.remove(it.key) }
    }

    enum class PreferencesKeys {
        TOKEN, USER_ID, ENABLE_LOGS;

        /**
         * The key is built on each access, so USER_ID gives "pinqponq_USER_ID", and renaming a
         * constant changes its stored key.
         */
        val key: String
            get() = STORAGE_KEY_PREFIX + name

        companion object {
            private const val STORAGE_KEY_PREFIX = "pinqponq_"
        }
    }
}
