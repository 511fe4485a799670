/*
 * Registers the chat data layer's services, mappers and repository as Koin singletons, each built
 * once by constructor reference with its parameters resolved from other definitions.
 */
package brarovan.core.chat.data.di

import chat.data.repository.ChatRepositoryImpl
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import brarovan.core.chat.data.datasource.remote.ChatService
import brarovan.core.chat.data.datasource.remote.ChatSocketService
import brarovan.core.chat.data.datasource.remote.model.mapper.ChatUserMapper
import brarovan.core.chat.data.datasource.remote.model.mapper.ConversationMapper
import brarovan.core.chat.data.datasource.remote.model.mapper.MessageMapper
import brarovan.core.chat.domain.repository.ChatRepository

val chatDataModule = module {
    singleOf(::ChatService)
    singleOf(::ChatSocketService)
    singleOf(::ConversationMapper)
    singleOf(::ChatUserMapper)
    singleOf(::MessageMapper)
    // Binding exposes this single instance as ChatRepository, so code asking for the interface
    // receives it.
    singleOf(::ChatRepositoryImpl) bind ChatRepository::class
}
