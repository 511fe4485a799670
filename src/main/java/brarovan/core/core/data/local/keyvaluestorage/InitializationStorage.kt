/*
 * Contract for a persisted token, user ID and logging flag, plus a reset.
 */
package brarovan.core.core.data.local.keyvaluestorage

interface InitializationStorage {
    var token: String
    var userId: String
    var enableLogs: Boolean

    fun clearStorage()
}
