package brarovan.core.core.data.di

import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication
import brarovan.core.chat.data.di.chatDataModule
import brarovan.core.chat.domain.di.chatDomainModule

/**
 * Builds a standalone Koin application from the core and chat modules without starting the global
 * Koin context.
 */
fun createIsolatedKoin(): KoinApplication {
    return koinApplication {
        modules(coreModule, chatDataModule, chatDomainModule)
    }
}
