/*
 * Fetches per-screen help content and caches the last decoded response with its ETag, like FaqApi,
 * but also survives a body that fails to decode. Not-modified replies, server errors and
 * undecodable bodies all return the cached copy when one exists. Otherwise they return a failure.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.HelpResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class HelpApi(private val http: PlatformHttpClient) {

    private val json = Json { ignoreUnknownKeys = true }

    private var cachedResponse: HelpResponse? = null
    private var cachedEtag: String? = null

    suspend fun getAll(forceRefresh: Boolean = false): Result<HelpResponse> {
        val etag = if (forceRefresh) null else cachedEtag
        return when (val response = http.get("${Constants.BASE_URL}/api/v1/app/help", etag)) {
            is HttpResult.Success -> {
                // SerializationException from kotlinx.serialization extends
                // IllegalArgumentException, so this catch covers malformed JSON and type
                // mismatches.
                val data = try {
                    json.decodeFromString<HelpResponse>(response.body)
                } catch (e: IllegalArgumentException) {
                    // The early return skips storing this response's ETag, so the next conditional
                    // request still names the last good copy rather than the unparseable one.
                    return cachedResponse?.let { Result.success(it) } ?: Result.failure(e)
                }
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
