package com.m404.app.data.api

import com.m404.app.cache.ApiCacheManager
import com.m404.app.util.Constants
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.model.LabelRequest
import com.m404.shared.model.MuteRequest
import com.m404.shared.model.PinnedMessagesResponse
import kotlinx.serialization.json.Json

class ThreadApi(
    private val cache: ApiCacheManager,
){

    /**
     * Unknown keys are ignored, so extra fields in a response do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ── Message quick actions ──────────────────────────────────────────────

    suspend fun pinMessage(threadId: String, messageId: String): Result<Unit> =
        postJson("${Constants.THREADS_URL}/$threadId/messages/$messageId/pin")
            .also { if (it.isSuccess) cache.invalidate("/pinned") }

    /**
     * Cached pinned-message entries are invalidated only on success, so a failed pin or unpin
     * leaves the cached list as it was.
     */
    suspend fun unpinMessage(threadId: String, messageId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/messages/$messageId/pin")
            .also { if (it.isSuccess) cache.invalidate("/pinned") }

    /**
     * Results are cached in the SHORT tier under the thread's pinned URL, and forceRefresh is
     * passed straight to the cache lookup.
     */
    suspend fun getPinnedMessages(
        threadId: String,
        forceRefresh: Boolean = false,
    ): Result<PinnedMessagesResponse> {
        return cache.get(
            "${Constants.THREADS_URL}/$threadId/pinned",
            CacheTier.SHORT,
            forceRefresh,
        ).toResult {
            json.decodeFromString(PinnedMessagesResponse.serializer(), it)
        }
    }

    // ── Thread organization ────────────────────────────────────────────────

    suspend fun archiveThread(threadId: String): Result<Unit> =
        postJson("${Constants.THREADS_URL}/$threadId/archive")

    suspend fun unarchiveThread(threadId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/archive")

    suspend fun pinThread(threadId: String): Result<Unit> =
        postJson("${Constants.THREADS_URL}/$threadId/pin")

    suspend fun unpinThread(threadId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/pin")

    /**
     * Hours goes into the request body unchecked, so null, zero or negative values are sent as
     * given.
     */
    suspend fun muteThread(
        threadId: String,
        hours: Int? = null,
    ): Result<Unit> {
        val body = json.encodeToString(
            MuteRequest.serializer(),
            MuteRequest(hours),
        )
        return postJson("${Constants.THREADS_URL}/$threadId/mute", body)
    }

    suspend fun unmuteThread(threadId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/mute")

    // ── Label ──────────────────────────────────────────────────────────────

    suspend fun setLabel(
        threadId: String,
        label: String,
    ): Result<Unit> {
        // The label is sent unvalidated.
        val body = json.encodeToString(LabelRequest.serializer(), LabelRequest(label))
        return putJson("${Constants.THREADS_URL}/$threadId/label", body)
    }
}
