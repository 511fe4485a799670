/*
 * Declares the Koin module for shared singletons: key-value Settings, networking, initialization
 * storage, and BraroVanCore.
 */
package brarovan.core.core.data.di

import com.russhwolf.settings.Settings
import networking.DevengNetworkingModule
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import brarovan.core.BraroVanCore
import brarovan.core.core.data.local.keyvaluestorage.InitializationStorage
import brarovan.core.core.data.local.keyvaluestorage.InitializationStorageImpl

val coreModule = module {
    single<Settings> { Settings() }
    single<DevengNetworkingModule> { DevengNetworkingModule() }
    // Constructor-injects InitializationStorageImpl and binds it to InitializationStorage, so
    // lookups by the interface resolve here.
    singleOf(::InitializationStorageImpl) bind InitializationStorage::class
    // Each get() resolves by its parameter's type, so all fourteen types must be registered in a
    // loaded module.
    single<BraroVanCore> {
        BraroVanCore(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
}
