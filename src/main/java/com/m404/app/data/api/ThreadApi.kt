package com.m404.app.data.api

import com.m404.app.cache.ApiCacheManager
import com.m404.app.network.TorAwareHttpClient
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.network.HttpResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Maps each HttpResult to a Result: Unauthorized becomes UnauthorizedException and other errors
 * become ApiException via fromHttpError.
 */
class ThreadApi(
    private val http: TorAwareHttpClient,
    private val cache: ApiCacheManager
) {
    /**
     * Unknown fields in a response are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    private suspend inline fun <reified T> getJson(
        url: String,
        longPoll: Boolean = false
    ): Result<T> {
        // If http is not a PlatformHttpClient, the cast throws ClassCastException rather than
        // returning a failed Result. A body that fails to decode also throws instead of becoming a
        // failure.
        return when (val result = (http as com.m404.shared.network.PlatformHttpClient)
            .get(url, longPoll = longPoll)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(json.serializersModule.serializer<T>(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * A null body is sent as the empty JSON object "{}".
     */
    private suspend fun postJson(
        url: String,
        body: String? = null
    ): Result<Unit> {
        return when (val result = (http as com.m404.shared.network.PlatformHttpClient)
            .post(url, body = body ?: "{}")) {
            is HttpResult.Success -> Result.success(Unit)
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            // No response body is expected, so a 304 still counts as success.
            is HttpResult.NotModified -> Result.success(Unit)
        }
    }

    /**
     * A 304 is a failure here, unlike in postJson, because the caller needs a decoded body and
     * none comes back.
     */
    private suspend inline fun <reified T> postForJson(
        url: String,
        body: String? = null
    ): Result<T> {
        return when (val result = (http as com.m404.shared.network.PlatformHttpClient)
            .post(url, body = body ?: "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(json.serializersModule.serializer<T>(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    private suspend fun putJson(
        url: String,
        body: String? = null
    ): Result<Unit> {
        // put is called on http directly, so no cast is needed here.
        return when (val result = http.put(url, body ?: "{}")) {
            is HttpResult.Success -> Result.success(Unit)
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            // No response body is expected, so a 304 still counts as success.
            is HttpResult.NotModified -> Result.success(Unit)
        }
    }

    private suspend inline fun <reified T> putForJson(
        url: String,
        body: String? = null
    ): Result<T> {
        return when (val result = http.put(url, body ?: "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(json.serializersModule.serializer<T>(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
