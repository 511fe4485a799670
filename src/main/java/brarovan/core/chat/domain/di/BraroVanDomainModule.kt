/*
 * Registers the chat domain use cases with Koin as singletons, so each one is created once, on its
 * first request, and that single instance is shared by everything that injects it. Koin fills in
 * their constructor arguments from the definitions loaded into the same container.
 */
package brarovan.core.chat.domain.di

import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import brarovan.core.chat.domain.usecase.ConnectChatSocketUseCase
import brarovan.core.chat.domain.usecase.CreateChatUseCase
import brarovan.core.chat.domain.usecase.DisconnectChatSocketUseCase
import brarovan.core.chat.domain.usecase.FetchConversationsUseCase
import brarovan.core.chat.domain.usecase.GetMessagesUseCase
import brarovan.core.chat.domain.usecase.GetPinqponqUsersUseCase
import brarovan.core.chat.domain.usecase.IsSocketConnectedUseCase
import brarovan.core.chat.domain.usecase.ObserveIsSeenRealtimeMessagesUseCase
import brarovan.core.chat.domain.usecase.ObserveRealtimeMessagesUseCase
import brarovan.core.chat.domain.usecase.ObserveSocketConnectionUseCase
import brarovan.core.chat.domain.usecase.SavePinqponqUserUseCase
import brarovan.core.chat.domain.usecase.SendChatMessageUseCase
import brarovan.core.chat.domain.usecase.SendIsSeenUseCase

/**
 * Nothing here can be resolved until this module is loaded, through startKoin or loadKoinModules,
 * together with modules that provide each use case's dependencies.
 */
val chatDomainModule = module {
    singleOf(::CreateChatUseCase)
    singleOf(::SavePinqponqUserUseCase)
    singleOf(::GetPinqponqUsersUseCase)
    singleOf(::FetchConversationsUseCase)
    singleOf(::GetMessagesUseCase)

    // SOCKET / REALTIME
    singleOf(::ConnectChatSocketUseCase)
    singleOf(::IsSocketConnectedUseCase)
    singleOf(::ObserveSocketConnectionUseCase)
    singleOf (::ObserveRealtimeMessagesUseCase)
    singleOf(::SendChatMessageUseCase)
    singleOf(::DisconnectChatSocketUseCase)
    singleOf(::ObserveIsSeenRealtimeMessagesUseCase)
    // Each use case type is declared only once, so no definition overrides another.
    singleOf(::SendIsSeenUseCase)
}
