package com.m404.app.data.api

import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.EditMessagePayload
import com.m404.shared.model.ThreadMessagesResponse
import com.m404.shared.model.UnifiedPollResponse
import com.m404.shared.network.HttpResult
import kotlinx.serialization.json.Json

class ThreadApi(
    private val http: TorAwareHttpClient,
    private val json: Json,
) {

    /**
     * Poll for updates across all threads in one request.
     */
    suspend fun pollAll(since: String, timeout: Int = 30): Result<UnifiedPollResponse> {
        // URLEncoder uses form encoding, so a '+' in `since` becomes %2B and is not read back as a
        // space. A space would be sent as '+'.
        val encodedSince = java.net.URLEncoder.encode(since, "UTF-8")
        val url = "${Constants.THREADS_URL}/poll?since=$encodedSince&timeout=$timeout"

        when (val result = http.get(url, requireClearnet = true)) {
            is HttpResult.Success -> {
                // A malformed body makes decodeFromString throw rather than return a failure, so
                // the exception reaches the caller outside the Result.
                val response = json.decodeFromString<UnifiedPollResponse>(result.body)
                return Result.success(response)
            }
            is HttpResult.Unauthorized -> return Result.failure(UnauthorizedException())
            is HttpResult.Error -> return Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> return Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Poll for updates within a single thread.
     */
    suspend fun pollThread(threadId: String, since: String, timeout: Int = 30): Result<UnifiedPollResponse> {
        val encodedSince = java.net.URLEncoder.encode(since, "UTF-8")
        val url = "${Constants.THREADS_URL}/$threadId/poll?since=$encodedSince&timeout=$timeout"

        // Polling here asks for requireClearnet = true, while getMessages passes false.
        when (val result = http.get(url, requireClearnet = true)) {
            is HttpResult.Success -> {
                val response = json.decodeFromString<UnifiedPollResponse>(result.body)
                return Result.success(response)
            }
            is HttpResult.Unauthorized -> return Result.failure(UnauthorizedException())
            is HttpResult.Error -> return Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> return Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Get messages for a thread. `since` and a non-default `limit` are sent as query parameters.
     */
    suspend fun getMessages(
        threadId: String,
        since: String? = null,
        limit: Int = 50,
    ): Result<ThreadMessagesResponse> {
        // Only the parameters that differ from the defaults are sent. With since = null and limit
        // = 20 the suffix is "?limit=20". With both at their defaults it is empty and no '?' is
        // added.
        val queryParams = buildString {
            val parts = mutableListOf<String>()
            if (since != null) parts.add("since=${java.net.URLEncoder.encode(since, "UTF-8")}")
            // A limit of exactly 50 is omitted, so the server's own default applies in that case.
            if (limit != 50) parts.add("limit=$limit")
            if (parts.isNotEmpty()) append("?${parts.joinToString("&")}")
        }
        val url = "${Constants.THREADS_URL}/$threadId/messages$queryParams"

        when (val result = http.get(url, requireClearnet = false)) {
            is HttpResult.Success -> {
                val response = json.decodeFromString<ThreadMessagesResponse>(result.body)
                return Result.success(response)
            }
            is HttpResult.Unauthorized -> return Result.failure(UnauthorizedException())
            is HttpResult.Error -> return Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> return Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** Edit a message. */
    suspend fun editMessage(threadId: String, messageId: String, payload: EditMessagePayload): Result<Unit> {
        val body = json.encodeToString(EditMessagePayload.serializer(), payload)
        return putJson("${Constants.THREADS_URL}/$threadId/messages/$messageId", body)
    }

    /** Delete a message on the server. */
    suspend fun deleteMessage(threadId: String, messageId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/messages/$messageId")

    /** Mark thread as read. */
    suspend fun markThreadRead(threadId: String): Result<Unit> {
        // No body is passed, so this PUT carries only the path.
        return putJson("${Constants.THREADS_URL}/$threadId/read")
    }

    /** Mark a specific message as read. */
    suspend fun markMessageRead(threadId: String, messageId: String): Result<Unit> {
        return putJson("${Constants.THREADS_URL}/$threadId/messages/$messageId/read")
    }
}
