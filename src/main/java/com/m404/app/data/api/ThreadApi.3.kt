package com.m404.app.data.api

import com.m404.app.cache.ApiCacheManager
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.CreateGroupThreadRequest
import com.m404.shared.model.CreatePrivateThreadRequest
import com.m404.shared.model.KeysResponse
import com.m404.shared.model.SendMessagePayload
import com.m404.shared.model.ThreadDetailResponse
import com.m404.shared.model.ThreadListResponse
import com.m404.shared.network.HttpResult
import kotlinx.serialization.json.Json

/**
 * Handles threads/keys/messages endpoints:
 *   - Threads (list, detail, create private, create group, delete)
 *   - Keys (get my keys)
 *   - Messages (send)
 */
class ThreadApi(
    private val http: TorAwareHttpClient,
    private val cache: ApiCacheManager,
    private val json: Json,
) {
    // ── Keys ────────────────────────────────────────────────────────────────

    suspend fun getMyKeys(forceRefresh: Boolean = false): Result<KeysResponse> =
        cache.get(Constants.KEYS_ME_URL, CacheTier.STATIC, forceRefresh)
            .toResult { json.decodeFromString(it) }

    // ── Threads ─────────────────────────────────────────────────────────────

    /** Get threads, archived ones included. Pass [type] to filter server-side. */
    suspend fun getThreads(type: String? = null, forceRefresh: Boolean = false): Result<ThreadListResponse> {
        // Archived threads are always requested. With type "group" the URL becomes
        // THREADS_URL?archived=true&type=group; with no type, just THREADS_URL?archived=true.
        val params = mutableListOf("archived=true")
        if (type != null) params.add("type=$type")
        val url = "${Constants.THREADS_URL}?${params.joinToString("&")}"
        // The full URL, query included, is what the cache receives, so each type filter has its
        // own entry in the SHORT tier.
        return cache.get(url, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString(it) }
    }

    /**
     * Bypasses the cache, so every call goes to the network. A 304 has no body to decode here, so
     * it becomes an ApiException with code 304 rather than a success.
     */
    suspend fun getThread(id: String): Result<ThreadDetailResponse> =
        when (val r = http.get("${Constants.THREADS_URL}/$id", useCache = false)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }

    /**
     * Sends no cache flag and maps results the same way as getThread: 401 becomes
     * UnauthorizedException, and any other error keeps its HTTP code in ApiException.
     */
    suspend fun createPrivateThread(recipientId: String): Result<ThreadDetailResponse> {
        val body = json.encodeToString(CreatePrivateThreadRequest(recipientId))
        return when (val r = http.post("${Constants.THREADS_URL}/private", body ?: "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun createGroupThread(request: CreateGroupThreadRequest): Result<ThreadDetailResponse> {
        val body = json.encodeToString(request)
        return when (val r = http.post("${Constants.THREADS_URL}/group", body ?: "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun deleteThread(id: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$id")

    // ── Messages ────────────────────────────────────────────────────────────

    suspend fun sendMessage(threadId: String, payload: SendMessagePayload): Result<Unit> {
        // Encoded with the injected Json instance, so the wire format follows its configuration.
        val body = json.encodeToString(payload)
        return postJson("${Constants.THREADS_URL}/$threadId/messages", body)
    }

}
