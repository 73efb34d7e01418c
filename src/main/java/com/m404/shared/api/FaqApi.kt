/*
 * Fetches the FAQ document over HTTP and keeps the last decoded response and its ETag in memory. A
 * later call sends that ETag, and when the server replies not modified, the cached copy is
 * returned. Server errors also fall back to the cached copy when one exists. An unauthorized reply
 * fails even when a copy is cached, and clear drops both fields.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.FaqResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class FaqApi(private val http: PlatformHttpClient) {

    private val json = Json { ignoreUnknownKeys = true }

    private var cachedResponse: FaqResponse? = null
    private var cachedEtag: String? = null

    suspend fun getAll(forceRefresh: Boolean = false): Result<FaqResponse> {
        // With forceRefresh no ETag is sent, so the request is unconditional even when a copy is
        // cached.
        val etag = if (forceRefresh) null else cachedEtag
        return when (val response = http.get("${Constants.BASE_URL}/api/v1/faq", etag)) {
            is HttpResult.Success -> {
                val data = json.decodeFromString<FaqResponse>(response.body)
                cachedResponse = data
                cachedEtag = response.etag
                Result.success(data)
            }
            is HttpResult.NotModified -> {
                cachedResponse?.let { Result.success(it) }
                    ?: Result.failure(ApiException(304, "Not modified but no cache"))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Any error other than unauthorized yields stale cached data if present, hiding
                // the failure from the caller.
                cachedResponse?.let { Result.success(it) }
                    ?: Result.failure(ApiException.fromHttpError(response.code, response.message))
            }
        }
    }

    fun clear() {
        cachedResponse = null
        cachedEtag = null
    }
}
