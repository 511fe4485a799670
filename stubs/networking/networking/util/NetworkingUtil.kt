/*
 * Part of the stand-in for the maker's networking library (see DevengNetworkingModule).
 */
package networking.util

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import networking.DevengNetworkingModule

enum class DevengHttpMethod { GET, POST }

fun DevengHttpMethod.toKtorHttpMethod(): HttpMethod = HttpMethod.parse(name)

/** Joins the REST base URL and the endpoint, filling each {name} from pathParameters. */
fun DevengNetworkingModule.buildRequestUrl(endpoint: String, pathParameters: Map<String, String>?): String =
    pathParameters.orEmpty().entries.fold(restBaseUrl.trimEnd('/') + "/" + endpoint.trimStart('/')) { url, (name, value) ->
        url.replace("{$name}", value)
    }

fun DevengNetworkingModule.logDebug(message: Any?) {
    if (config?.enableLogs == true) println("[Deveng] $message")
}

fun HttpRequestBuilder.setupAllHeaders(module: DevengNetworkingModule) {
    module.config?.let { header(HttpHeaders.Authorization, "Bearer ${it.token}") }
}

fun HttpRequestBuilder.setupQueryParameters(queryParameters: Map<String, Any>?) {
    queryParameters?.forEach { (name, value) -> parameter(name, value) }
}
