/*
 * Sends the chat feature's HTTP requests through the Ktor client held by a shared networking
 * module, and turns each reply into a typed result or a DevengException. All five suspend methods
 * follow one path: build the endpoint URL and either a query map or a JSON body, add the module's
 * headers, execute, and decode the body on a 2xx status. On any other status they notify the
 * module of a 401, try to decode an ErrorResponse with the module's shared JSON, and map it
 * through the module's exception handler. Any other exception, apart from cancellation, is mapped
 * as a network error, so callers only ever see DevengException or CancellationException.
 */
package brarovan.core.chat.data.datasource.remote

import core.data.model.pagination.PagedListResponse
import error_handling.DevengException
import error_handling.DevengUiError
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import networking.DevengNetworkingModule
import networking.util.DevengHttpMethod
import networking.util.buildRequestUrl
import networking.util.logDebug
import networking.util.setupAllHeaders
import networking.util.setupQueryParameters
import networking.util.toKtorHttpMethod
import brarovan.core.chat.data.datasource.remote.model.ConversationItemResponse
import brarovan.core.chat.data.datasource.remote.model.CreateConversationRequest
import brarovan.core.chat.data.datasource.remote.model.CreateConversationResponse
import brarovan.core.chat.data.datasource.remote.model.MessageItemResponse
import brarovan.core.chat.data.datasource.remote.model.SaveUserRequest
import brarovan.core.chat.data.datasource.remote.model.UserResponse
import util.ErrorResponse

/**
 * Keeps no state of its own. Every call reads the client, the JSON instance and the exception
 * handler from the module at call time, so changes made to the module between calls apply to the
 * next request.
 */
@Suppress("LongParameterList")
class ChatService(
    private val devengNetworkingModule: DevengNetworkingModule,
) {
    /**
     * Returns Unit on success, so a caller learns that the save worked only because no
     * DevengException was thrown.
     */
    suspend fun saveUser(
        userId: String,
        displayName: String,
        profilePictureUrl: String?,
    ) {
        try {
            // Like the other endpoints, the path is api/<service>/<Controller>/<Action>.
            val endpoint = "api/chat/Chat/SaveUser"
            val requestBody = SaveUserRequest(userId, displayName, profilePictureUrl)

            // The client is read inside the try, so a missing client throws IllegalStateException
            // here. That exception reaches the network branch below and surfaces as a
            // DevengException.
            val client =
                devengNetworkingModule.client
                    ?: throw IllegalStateException("Client is not initialized")
            val response =
                client
                    .prepareRequest(devengNetworkingModule.buildRequestUrl(endpoint, null)) {
                        method = DevengHttpMethod.POST.toKtorHttpMethod()
                        setupAllHeaders(devengNetworkingModule)
                        setupQueryParameters(null)
                        // Marks the request as JSON before setBody, so the client's serializer
                        // sends the request object as JSON.
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }.execute()

            if (response.status.isSuccess()) {
                // Reads the success body as Unit, so any content the server returns is discarded.
                response.body<Unit>()
            } else {
                if (response.status ==
                    HttpStatusCode.Unauthorized
                ) {
                    // A 401 notifies the module before the error is built. Whatever the module
                    // does about an unauthorized session happens even though the caller still gets
                    // an exception.
                    devengNetworkingModule.notifyUnauthorized()
                }
                // Decoding the error body is best effort. If sharedJson is null the result is null
                // and nothing is logged; if the text is not a valid ErrorResponse, the failure is
                // logged and swallowed. Either way the status alone can still produce an error.
                val errorResponse: ErrorResponse? =
                    try {
                        devengNetworkingModule.sharedJson?.let { json ->
                            json.decodeFromString<ErrorResponse>(response.body<String>())
                        }
                    } catch (e: Exception) {
                        devengNetworkingModule.logDebug(message = "Cannot decode error response")
                        null
                    }
                // The handler maps the server's message, which may be null, and the status into a
                // UI error. If there is no handler, or it returns null, UnknownError is used
                // instead.
                val error =
                    devengNetworkingModule.exceptionHandler?.handleHttpException(
                        errorResponse?.message,
                        response.status,
                    )
                throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
            }
        } catch (e: Exception) {
            // A DevengException thrown for a non-success status above is caught here too, so it
            // must be rethrown unchanged; otherwise it would be wrapped a second time as a network
            // error and lose its mapped HTTP error. The caller's cancellation is rethrown unchanged
            // too, so it stays a cancellation.
            when (e) {
                is DevengException, is CancellationException -> throw e
                else -> {
                    // This branch covers transport failures, the missing-client case and a success
                    // body that fails to decode. The message and the cause are logged as two
                    // separate entries.
                    val error =
                        devengNetworkingModule.exceptionHandler?.handleNetworkException(e)
                    devengNetworkingModule.logDebug(message = e.message)
                    devengNetworkingModule.logDebug(message = e.cause)
                    throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
                }
            }
        }
    }

    /**
     * Searches users. Every argument is optional and is left out of the query when absent.
     */
    suspend fun getUsers(
        displayName: String?,
        page: Int?,
        size: Int?,
    ): PagedListResponse<UserResponse> {
        try {
            // Unlike the other endpoints in this class, this one is under api/user rather than
            // api/chat.
            val endpoint = "api/user/User/GetUsers"
            val queryParams =
                buildMap<String, Any> {
                    // A blank name counts as absent. For example, getUsers(" ", null, 20) sends
                    // only size=20, and getUsers(null, null, null) sends no query parameters at
                    // all.
                    if (!displayName.isNullOrBlank()) this["displayName"] = displayName
                    if (page != null) this["page"] = page
                    if (size != null) this["size"] = size
                }

            val client =
                devengNetworkingModule.client
                    ?: throw IllegalStateException("Client is not initialized")
            val response =
                client
                    .prepareRequest(devengNetworkingModule.buildRequestUrl(endpoint, null)) {
                        method = DevengHttpMethod.GET.toKtorHttpMethod()
                        setupAllHeaders(devengNetworkingModule)
                        setupQueryParameters(queryParams)
                    }.execute()

            if (response.status.isSuccess()) {
                // If the page fails to decode, the exception falls into the network branch below,
                // not the HTTP branch.
                return response.body<PagedListResponse<UserResponse>>()
            } else {
                if (response.status == HttpStatusCode.Unauthorized) {
                    devengNetworkingModule.notifyUnauthorized()
                }
                val errorResponse =
                    try {
                        devengNetworkingModule.sharedJson?.let { json ->
                            json.decodeFromString<ErrorResponse>(response.body<String>())
                        }
                    } catch (e: Exception) {
                        devengNetworkingModule.logDebug(message = "Cannot decode error response")
                        null
                    }
                val error =
                    devengNetworkingModule.exceptionHandler?.handleHttpException(
                        errorResponse?.message,
                        response.status,
                    )
                // Thrown inside the try, so the catch below rethrows it as it is.
                throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
            }
        } catch (e: Exception) {
            when (e) {
                is DevengException, is CancellationException -> throw e
                else -> {
                    val error = devengNetworkingModule.exceptionHandler?.handleNetworkException(e)
                    devengNetworkingModule.logDebug(message = e.message)
                    devengNetworkingModule.logDebug(message = e.cause)
                    throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
                }
            }
        }
    }

    /**
     * Forwards all four values unchanged in the JSON body. The type is a raw string, and the title
     * and picture may be null.
     */
    suspend fun createConversation(
        otherProjectUserIds: List<String>,
        conversationTitle: String?,
        conversationType: String,
        conversationPicture: String?,
    ): CreateConversationResponse {
        try {
            val endpoint = "api/chat/Conversation/CreateConversation"
            val requestBody =
                CreateConversationRequest(
                    otherProjectUserIds,
                    conversationTitle,
                    conversationType,
                    conversationPicture,
                )

            val client =
                devengNetworkingModule.client
                    ?: throw IllegalStateException("Client is not initialized")
            val response =
                client
                    .prepareRequest(devengNetworkingModule.buildRequestUrl(endpoint, null)) {
                        method = DevengHttpMethod.POST.toKtorHttpMethod()
                        setupAllHeaders(devengNetworkingModule)
                        setupQueryParameters(null)
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }.execute()

            if (response.status.isSuccess()) {
                // Returns the decoded server reply, whatever ids or fields
                // CreateConversationResponse carries.
                return response.body<CreateConversationResponse>()
            } else {
                if (response.status ==
                    HttpStatusCode.Unauthorized
                ) {
                    devengNetworkingModule.notifyUnauthorized()
                }
                val errorResponse: ErrorResponse? =
                    try {
                        devengNetworkingModule.sharedJson?.let { json ->
                            json.decodeFromString<ErrorResponse>(response.body<String>())
                        }
                    } catch (e: Exception) {
                        devengNetworkingModule.logDebug(message = "Cannot decode error response")
                        null
                    }
                val error =
                    devengNetworkingModule.exceptionHandler?.handleHttpException(
                        errorResponse?.message,
                        response.status,
                    )
                throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
            }
        } catch (e: Exception) {
            when (e) {
                is DevengException, is CancellationException -> throw e
                else -> {
                    val error =
                        devengNetworkingModule.exceptionHandler?.handleNetworkException(e)
                    devengNetworkingModule.logDebug(message = e.message)
                    devengNetworkingModule.logDebug(message = e.cause)
                    throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
                }
            }
        }
    }

    /**
     * Unlike getUsers, page and size are required here and are always sent.
     */
    suspend fun fetchConversations(
        page: Int,
        size: Int,
    ): PagedListResponse<ConversationItemResponse> {
        try {
            // A fixed two-entry map. For example, page=2 and size=20 put both values in the query
            // string, with no filter keys.
            val queryParams = mapOf("page" to page, "size" to size)
            val client =
                devengNetworkingModule.client
                    ?: throw IllegalStateException("Client is not initialized")
            val response =
                client
                    .prepareRequest(
                        devengNetworkingModule.buildRequestUrl("api/chat/Conversation/GetConversations", null),
                    ) {
                        method = DevengHttpMethod.GET.toKtorHttpMethod()
                        setupAllHeaders(devengNetworkingModule)
                        setupQueryParameters(queryParams)
                    }.execute()

            if (response.status.isSuccess()) {
                // A 2xx reply whose body does not match
                // PagedListResponse<ConversationItemResponse> ends up as a network-style
                // DevengException.
                return response.body<PagedListResponse<ConversationItemResponse>>()
            } else {
                if (response.status == HttpStatusCode.Unauthorized) {
                    devengNetworkingModule.notifyUnauthorized()
                }
                val errorResponse: ErrorResponse? =
                    try {
                        devengNetworkingModule.sharedJson?.let { json ->
                            json.decodeFromString<ErrorResponse>(response.body<String>())
                        }
                    } catch (e: Exception) {
                        devengNetworkingModule.logDebug(message = "Cannot decode error response")
                        null
                    }
                val error =
                    devengNetworkingModule.exceptionHandler?.handleHttpException(
                        errorResponse?.message,
                        response.status,
                    )
                throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
            }
        } catch (e: Exception) {
            when (e) {
                is DevengException, is CancellationException -> throw e
                else -> {
                    val error = devengNetworkingModule.exceptionHandler?.handleNetworkException(e)
                    devengNetworkingModule.logDebug(message = e.message)
                    devengNetworkingModule.logDebug(message = e.cause)
                    throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
                }
            }
        }
    }

    /**
     * Pages through one conversation's messages. The id, page and size are always sent, and
     * afterMessageId is optional.
     */
    suspend fun getMessages(
        conversationId: String,
        page: Int,
        size: Int,
        afterMessageId: String? = null,
    ): PagedListResponse<MessageItemResponse> {
        try {
            val endpoint = "api/chat/Conversation/GetMessages"
            val queryParams =
                buildMap<String, Any> {
                    this["conversationId"] = conversationId
                    this["page"] = page
                    this["size"] = size
                    // Only null is checked. An empty or blank afterMessageId is still sent,
                    // whereas getUsers drops a blank displayName.
                    if (afterMessageId != null) this["afterMessageId"] = afterMessageId
                }

            val client =
                devengNetworkingModule.client
                    ?: throw IllegalStateException("Client is not initialized")
            val response =
                client
                    .prepareRequest(devengNetworkingModule.buildRequestUrl(endpoint, null)) {
                        method = DevengHttpMethod.GET.toKtorHttpMethod()
                        setupAllHeaders(devengNetworkingModule)
                        setupQueryParameters(queryParams)
                    }.execute()

            if (response.status.isSuccess()) {
                // Returns one page of messages decoded straight from the body, with no further
                // filtering in this class.
                return response.body<PagedListResponse<MessageItemResponse>>()
            } else {
                if (response.status ==
                    HttpStatusCode.Unauthorized
                ) {
                    // Same 401 handling as the other methods: the module is notified first, then
                    // the mapped error is thrown.
                    devengNetworkingModule.notifyUnauthorized()
                }
                // A malformed or non-JSON error body only logs a debug line and leaves
                // errorResponse null.
                val errorResponse: ErrorResponse? =
                    try {
                        devengNetworkingModule.sharedJson?.let { json ->
                            json.decodeFromString<ErrorResponse>(response.body<String>())
                        }
                    } catch (e: Exception) {
                        devengNetworkingModule.logDebug(message = "Cannot decode error response")
                        null
                    }
                val error =
                    devengNetworkingModule.exceptionHandler?.handleHttpException(
                        errorResponse?.message,
                        response.status,
                    )
                // Without a handler result this is the same UnknownError that every other failure
                // path in this class falls back to.
                throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
            }
        } catch (e: Exception) {
            when (e) {
                is DevengException, is CancellationException -> throw e
                else -> {
                    // Reached for everything except a DevengException or a cancellation, including
                    // a missing client and a failed success-body decode.
                    val error =
                        devengNetworkingModule.exceptionHandler?.handleNetworkException(e)
                    devengNetworkingModule.logDebug(message = e.message)
                    devengNetworkingModule.logDebug(message = e.cause)
                    throw DevengException(error ?: DevengUiError.UnknownError("Unknown error"))
                }
            }
        }
    }
}
