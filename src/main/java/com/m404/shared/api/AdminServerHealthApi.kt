/*
 * Fetches the admin server-health report with a single GET and decodes it into
 * ServerHealthResponse. It uses the same PlatformHttpClient-to-Result mapping as the other admin
 * APIs: success decodes, unauthorized becomes UnauthorizedException, errors go through
 * ApiException.fromHttpError, and NotModified becomes a 304 failure.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.ServerHealthResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/**
 * AdminServerHealthApi - Server health endpoint.
 *
 * Paths:
 *   GET /admin/server-health
 */
class AdminServerHealthApi(
    private val http: PlatformHttpClient
) {
    /**
     * Lenient decoding skips unknown health fields and applies property defaults to coerced
     * values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /** GET /admin/server-health */
    suspend fun getHealth(): Result<ServerHealthResponse> {
        val url = "$baseUrl/admin/server-health"
        // The request has no parameters, so every call hits the same URL.
        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(ServerHealthResponse.serializer(), result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
