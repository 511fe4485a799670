package brarovan.core

import core.domain.pagination.model.PagedList
import kotlinx.coroutines.flow.Flow
import networking.DevengNetworkingConfig
import networking.DevengNetworkingModule
import brarovan.core.chat.domain.model.ChatMessage
import brarovan.core.chat.domain.model.Conversation
import brarovan.core.chat.domain.model.IsSeenRealtimeMessage
import brarovan.core.chat.domain.model.RealtimeMessage
import brarovan.core.chat.domain.model.User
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
import brarovan.core.chat.domain.usecase.SendChatMessageUseCase
import brarovan.core.chat.domain.usecase.SendIsSeenUseCase
import brarovan.core.core.data.local.keyvaluestorage.InitializationStorage
import brarovan.core.core.error.ChatException
import brarovan.core.core.error.InvalidConfigurationException
import brarovan.core.core.error.BraroVanError
import brarovan.core.core.error.SdkInitializationException
import brarovan.core.core.error.SdkNotInitializedException
import brarovan.core.core.util.extractUserIdFromToken

class BraroVanCore(
    private val getPinqponqUsersUseCase: GetPinqponqUsersUseCase,
    private val createChatUseCase: CreateChatUseCase,

    private val fetchConversationsUseCase: FetchConversationsUseCase,
    private val getMessagesUseCase: GetMessagesUseCase,

    private val connectChatSocketUseCase: ConnectChatSocketUseCase,
    private val isSocketConnectedUseCase: IsSocketConnectedUseCase,
    private val observeSocketConnectionUseCase: ObserveSocketConnectionUseCase,
    private val observeRealtimeMessagesUseCase: ObserveRealtimeMessagesUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val disconnectChatSocketUseCase: DisconnectChatSocketUseCase,
    private val observeIsSeenRealtimeMessagesUseCase: ObserveIsSeenRealtimeMessagesUseCase,
    private val sendIsSeenUseCase: SendIsSeenUseCase,
    private val networkingModule: DevengNetworkingModule,
    private val initializationStorage: InitializationStorage
) {
    private var initialized = false

    val isInitialized: Boolean
        get() = initialized

    /**
     * Reads storage on every access; after dispose it returns whatever the cleared storage yields.
     */
    val currentUserId: String
        get() = initializationStorage.userId

    // ==============================
    // Public API
    // ==============================
    // Metodo principal para inicializar el SDK

    /**
     * Inicializa el SDK de PinqPonq Chat con la configuración proporcionada.
     *
     * @param config BraroVanCoreConfig with initialization data
     * @throws InvalidConfigurationException When the token is blank
     * @throws SdkInitializationException When initialization fails
     *
     * @sample
     * ```
     * val config = BraroVanCoreConfig.Builder()
     *     .setToken("your-client-token")
     *     .enableLogs(true)
     *     .build()
     * chatCore.init(config)
     * ```
     */
    @Throws(InvalidConfigurationException::class, SdkInitializationException::class)
    suspend fun init(config: BraroVanCoreConfig) {
        // A second call is ignored even with a different config; dispose must run first for a new
        // token to take effect.
        if (isInitialized) {
            return
        }
        try {
            // Validation runs before anything is stored, so a blank token leaves the storage
            // untouched.
            validateConfiguration(config)
            // The user id is derived from the token here; if extraction throws, the error is
            // wrapped as INITIALIZATION_FAILED.
            saveInitializationData(config)

            if (config.enableLogs) {
                // The user id is read back from storage, so this shows what setUserId stored
                // rather than the raw token.
                println("[BraroVan] initialized: userId=${initializationStorage.userId}")
            }

            // Networking reads the token and log flag from storage, so it must run after
            // saveInitializationData.
            initNetworkingModule()

            // Set only after every step succeeds; any earlier exception leaves the core
            // uninitialized.
            initialized = true
        } catch (error: InvalidConfigurationException) {
            // Configuration errors are rethrown unchanged so callers can tell a blank token apart
            // from other failures.
            initialized = false
            throw error
        } catch (error: Exception) {
            initialized = false
            // Any other failure is wrapped with the original exception kept as its cause.
            throw SdkInitializationException(BraroVanError.INITIALIZATION_FAILED, error)
        }
    }

    /**
     * Creates a new chat between the current logged-in user and one or more users
     * from the same Client Project.
     *
     * @param otherProjectUserIds List of other Pinqponq user IDs to include in the chat.
     *                            It must contain a LEAST one element (minimum 1 user besides the logged-in user).
     * @param conversationTitle Optional title for the conversation (typically used for GROUP chats).
     * @param conversationType Type of conversation (DIRECT or GROUP).
     * @param conversationPicture Optional picture URL for the conversation (typically used for GROUP chats).
     *
     * @return The created/fetched [Conversation] object.
     *
     * @throws ChatException If validation fails or the IDs are invalid/duplicated.
     *
     * @sample
     * ```
     *  val conversation = chatCore.createChat(
     *      otherProjectUserIds = listOf("user-123"),
     *      conversationTitle = "Soporte (opcional)",
     *      conversationType = "DIRECT"
     *  )
     * ```
     */
    @Throws(ChatException::class, SdkNotInitializedException::class)
    suspend fun createChat(
        otherProjectUserIds: List<String>,
        conversationTitle: String? = null,
        conversationType: String,
        conversationPicture: String? = null,
    ): Conversation {
        // The initialization check comes before validation, so an uninitialized core reports that
        // error even for bad IDs.
        throwIfChatCoreNotInitialized()
        validateOtherProjectUserIds(otherProjectUserIds)
        return createChatUseCase(
            otherProjectUserIds = otherProjectUserIds,
            conversationTitle = conversationTitle,
            conversationType = conversationType,
            conversationPicture = conversationPicture
        )
    }

    /**
     * Obtiene la lista de usuarios de tu proyecto. Este método retorna todos los
     * usuarios que pertenecen al mismo proyecto y, por lo tanto, pueden conversar dentro de tu aplicación.
     *
     * Incluye una paginación (page y size)
     *
     * @param displayName Filtro opcional para buscar usuarios por nombre de pantalla.
     * @param page Número de página para la paginación.
     * @param size Tamaño de página para la paginación.
     *
     * @return Lista paginada de [User].
     *
     * @sample
     * ```
     * val users = chatCore.getUsers("alex", 1, 30)
     * ```
     */
    @Throws(SdkNotInitializedException::class)
    suspend fun getUsers(displayName: String?, page: Int?, size: Int?): PagedList<User> {
        throwIfChatCoreNotInitialized()
        return getPinqponqUsersUseCase(displayName, page, size)
    }

    /**
     * Retornará las conversaciones del usuario actualmente logueado.
     *
     * @return List of [Conversation] objects.
     *
     * @raises SdkNotInitializedException by implicit kotlin.
     *
     * @sample
     * ```
     * val conversations = chatCore.fetchConversations()
     * ```
     */
    @Throws(SdkNotInitializedException::class)
    suspend fun fetchConversations(): List<Conversation> {
        throwIfChatCoreNotInitialized()
        return fetchConversationsUseCase()
    }

    /**
     * Obtiene los mensajes de una conversación.
     *
     * @param conversationId ID de la conversación.
     * @param page Número de página.
     * @param size Tamaño de página.
     * @param afterMessageId ID del último mensaje cargado.
     *
     * @return Lista paginada de ChatMessage.
     *
     * @sample
     * ```
     * val messages = chatCore.getMessages("123", 1, 20, null)
     * ```
     */
    @Throws(SdkNotInitializedException::class)
    suspend fun getMessages(
        conversationId: String,
        page: Int,
        size: Int,
        afterMessageId: String? = null
    ): PagedList<ChatMessage> {
        throwIfChatCoreNotInitialized()
        return getMessagesUseCase(conversationId, page, size, afterMessageId)
    }

    /**
     * Conecta el socket de chat en tiempo real.
     * Debe llamarse al inicio de la aplicación.
     *
     * @sample
     * ```
     * chatCore.connectSocket()
     * ```
     */
    @Throws(SdkNotInitializedException::class)
    suspend fun connectSocket() {
        throwIfChatCoreNotInitialized()
        connectChatSocketUseCase()
    }

    /**
     * Verifica si el socket está conectado.
     *
     * @sample
     * ```
     * val isConnected = chatCore.isSocketConnected()
     * ```
     */
    @Throws(SdkNotInitializedException::class)
    fun isSocketConnected(): Boolean {
        throwIfChatCoreNotInitialized()
        return isSocketConnectedUseCase()
    }

    /**
     * Observa el estado de conexión del socket.
     *
     * @sample
     * ```
     * Box(modifier = Modifier.fillMaxSize()) {
     *     val connected by chatCore.observeSocketConnection()
     *         .collectAsState(initial = false)
     *     Text(if(connected) "Online" else "Offline")
     * }
     * ```
     */
    @Throws(SdkNotInitializedException::class)
    fun observeSocketConnection(): Flow<Boolean> {
        throwIfChatCoreNotInitialized()
        return observeSocketConnectionUseCase()
    }

    /**
     * Observa mensajes del socket sin emitir *"isSeen"*.
     *
     * @sample
     * ```
     * chatCore.observeRealtimeMessages()
     *     .collect { msg -> println(msg) }
     * ```
     */
    @Throws(SdkNotInitializedException::class)
    fun observeRealtimeMessages(): Flow<RealtimeMessage> {
        throwIfChatCoreNotInitialized()
        return observeRealtimeMessagesUseCase()
    }

    /**
     * Send a chat message to a conversation.
     */
    @Throws(SdkNotInitializedException::class)
    suspend fun sendChatMessage(
        conversationId: String,
        messageType: String,
        content: String?,
        replyToMessageId: String? = null,
        metadata: String? = null
    ) {
        throwIfChatCoreNotInitialized()
        sendChatMessageUseCase(
            conversationId = conversationId,
            messageType = messageType,
            content = content,
            replyToMessageId = replyToMessageId,
            metadata = metadata
        )
    }

    /**
     * Desconecta el socket de chat.
     * Debe llamarse al salir de la aplicación de chat.
     *
     * @sample
     * ```
     * chatCore.disconnectSocket()
     * ```
     */
    @Throws(SdkNotInitializedException::class)
    suspend fun disconnectSocket() {
        throwIfChatCoreNotInitialized()
        disconnectChatSocketUseCase()
    }

    /**
     * Throws SdkNotInitializedException before init, like the other public calls.
     */
    fun observeIsSeenRealtimeMessages(): Flow<IsSeenRealtimeMessage> {
        throwIfChatCoreNotInitialized()
        return observeIsSeenRealtimeMessagesUseCase()
    }
    suspend fun sendIsSeen(conversationId: String, lastReadMessageId: String) {
        throwIfChatCoreNotInitialized()
        sendIsSeenUseCase(conversationId, lastReadMessageId)
    }

    // ==============================
    // Networking module
    // ==============================

    private fun initNetworkingModule() {
        networkingModule.initDevengNetworkingModule(
            "https://api.chatservice.example/",
            DevengNetworkingConfig(
                enableLogs = initializationStorage.enableLogs,
                token = initializationStorage.token,
                wsBaseUrl = "wss://ws.chatservice.example",
            )
        )
    }

    // ==============================
    // Dispose API
    // ==============================

    /**
     * Limpia todos los datos almacenados del SDK y resetea el estado de inicialización.
     *
     * @sample
     * ```
     * chatCore.dispose()
     * ```
     */
    fun dispose() {
        // The flag is cleared before storage, so calls made afterwards fail the initialization
        // check instead of reading cleared data.
        initialized = false
        initializationStorage.clearStorage()
    }


    // ==============================
    // Validacion
    // ==============================
    @Throws(InvalidConfigurationException::class)
    private fun validateConfiguration(config: BraroVanCoreConfig) {
        // isBlank also rejects whitespace-only tokens, and the Builder defaults to "", which fails
        // here.
        if (config.token.isBlank()) {
            throw InvalidConfigurationException(BraroVanError.INVALID_CLIENT_TOKEN)
        }
    }

    @Throws(ChatException::class)
    private fun validateOtherProjectUserIds(otherProjectUserIds: List<String>) {

        // Checks run in order: empty list, then blank entries, then duplicates; the first failure
        // decides the error code.
        if (otherProjectUserIds.isEmpty()) {
            throw ChatException(BraroVanError.INVALID_USER_IDS)
        }

        // A whitespace-only ID such as " " counts as blank.
        if (otherProjectUserIds.any { it.isBlank() }) {
            throw ChatException(BraroVanError.EMPTY_USER_ID)
        }

        // Duplicates are detected by comparing the list size against the set size, e.g.
        // ["a","b","a"] gives 3 vs 2 and fails.
        if (otherProjectUserIds.size != otherProjectUserIds.toSet().size) {
            throw ChatException(BraroVanError.DUPLICATE_USER_ID)
        }
    }

    // ==============================
    // Persistencia
    // ==============================

    /**
     * Guarda el token, el ID de usuario extraído del token y la opción de logs.
     */
    private fun saveInitializationData(config: BraroVanCoreConfig) {
        initializationStorage.token = config.token
        // The userId stored is the one currentUserId later returns.
        initializationStorage.userId = extractUserIdFromToken(config.token)
        initializationStorage.enableLogs = config.enableLogs
    }
    @Throws(SdkNotInitializedException::class)
    private fun throwIfChatCoreNotInitialized() {
        if (!isInitialized) {
            throw SdkNotInitializedException()
        }
    }


}
