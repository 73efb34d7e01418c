/*
 * Wraps the server's thread, message, member, bookmark, media and group-key endpoints in suspend
 * functions that each return a Kotlin Result. Each call builds a URL from Constants, encodes any
 * request object with the shared json instance and sends it through TorAwareHttpClient. A
 * NotModified reply fails with code 304 where a body must be decoded, but counts as success for
 * calls that return Unit. Some reads (own keys, thread list, pinned messages, media gallery,
 * bookmarks) go through ApiCacheManager instead, and pin and bookmark writes invalidate matching
 * cache entries after a success.
 */
package com.m404.app.data.api

import com.m404.app.cache.ApiCacheManager
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AddThreadMemberRequest
import com.m404.shared.model.BookmarkRequest
import com.m404.shared.model.BookmarksResponse
import com.m404.shared.model.CreateGroupThreadRequest
import com.m404.shared.model.CreatePrivateThreadRequest
import com.m404.shared.model.EditMessagePayload
import com.m404.shared.model.GroupKeyEnvelopeDto
import com.m404.shared.model.GroupKeyEnvelopeRequest
import com.m404.shared.model.GroupKeySetupRequest
import com.m404.shared.model.GroupKeySetupResponse
import com.m404.shared.model.GroupKeysResponse
import com.m404.shared.model.KeysResponse
import com.m404.shared.model.LabelRequest
import com.m404.shared.model.LinkPreviewRequest
import com.m404.shared.model.LinkPreviewResponse
import com.m404.shared.model.MediaCountsResponse
import com.m404.shared.model.MediaGalleryResponse
import com.m404.shared.model.MuteRequest
import com.m404.shared.model.PinnedMessagesResponse
import com.m404.shared.model.ReactionRequest
import com.m404.shared.model.RecentContactsResponse
import com.m404.shared.model.SendMessagePayload
import com.m404.shared.model.SuggestionsResponse
import com.m404.shared.model.ThreadDetailResponse
import com.m404.shared.model.ThreadListResponse
import com.m404.shared.model.ThreadMembersResponse
import com.m404.shared.model.ThreadMessagesResponse
import com.m404.shared.model.ToggleGhostResponse
import com.m404.shared.model.UnifiedPollResponse
import com.m404.shared.model.UpdateMemberRoleRequest
import com.m404.shared.model.UpdateThreadSettingsRequest
import com.m404.shared.model.UserPreviewResponse
import com.m404.shared.model.UserPublicKeyResponse
import com.m404.shared.model.UserSearchResponse
import com.m404.shared.network.HttpResult
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Thread and messaging API.
 *
 * Handles threads/keys/messages endpoints:
 *   - Threads (list, detail, create private, create group, delete)
 *   - Keys (get my keys)
 *   - Messages (send)
 *
 * Maps each HttpResult to a Result: Unauthorized becomes UnauthorizedException and other errors
 * become ApiException via fromHttpError.
 */
class ThreadApi(
    private val http: TorAwareHttpClient,
    private val cache: ApiCacheManager
) {
    /**
     * One encoder and decoder is shared by every call. ignoreUnknownKeys lets replies carry fields
     * the models lack, isLenient accepts loosely formatted JSON, and encodeDefaults writes
     * properties that still hold their default values. explicitNulls = false leaves null
     * properties out of request bodies and lets absent nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    private suspend inline fun <reified T> getJson(
        url: String,
        longPoll: Boolean = false
    ): Result<T> {
        // Casts the client to PlatformHttpClient to reach a get that takes longPoll by name, so
        // http must be that type at run time or the cast throws ClassCastException. A success body
        // is decoded through T's serializer from json's module, and a body that does not match T
        // throws SerializationException out of the call rather than returning a failed Result.
        return when (val result = (http as com.m404.shared.network.PlatformHttpClient)
            .get(url, longPoll = longPoll)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(json.serializersModule.serializer<T>(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * POST for endpoints whose reply is ignored. A null body is sent as the literal "{}", so the
     * server always receives a JSON object, and any response body on success is discarded.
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
     * Same request as postJson but decodes the reply as T. A NotModified reply therefore fails
     * with code 304, since there is no body to decode.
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

    /**
     * PUT counterpart of postJson, called on http directly without the PlatformHttpClient cast. A
     * missing body again becomes "{}", and a 304 counts as success.
     */
    private suspend fun putJson(
        url: String,
        body: String? = null
    ): Result<Unit> {
        return when (val result = http.put(url, body ?: "{}")) {
            is HttpResult.Success -> Result.success(Unit)
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            // No response body is expected, so a 304 still counts as success.
            is HttpResult.NotModified -> Result.success(Unit)
        }
    }

    /**
     * PUT that decodes the reply as T. The NotModified branch fails with ApiException(304) because
     * there is no body to decode.
     */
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

    /**
     * DELETE with no body. Success and NotModified both yield Unit, so deleteThread, removeMember,
     * unarchiveThread and the other callers see a 304 as a completed delete.
     */
    private suspend fun deleteJson(url: String): Result<Unit> = when (val r = http.delete(url)) {
        is HttpResult.Success -> Result.success(Unit)
        is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
        is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
        is HttpResult.NotModified -> Result.success(Unit)
    }

    /**
     * DELETE that decodes the reply with json.decodeFromString<T>, which looks up the same reified
     * serializer that getJson fetches explicitly. A 304 fails because there is nothing to decode.
     */
    private suspend inline fun <reified T> deleteForJson(url: String): Result<T> =
        when (val r = http.delete(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<T>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }

    /** Search users with page-based pagination, optionally narrowed by a filter. */
    suspend fun searchUsers(query: String, filter: String? = null, page: Int = 1, perPage: Int = 20): Result<UserSearchResponse> {
        // Only query is URL-encoded, in form style, so spaces become "+". page and perPage are
        // integers. Example: query "ann lee", page 2 builds q=ann+lee&page=2&per_page=20.
        val params = mutableListOf("q=${URLEncoder.encode(query, "UTF-8")}", "page=$page", "per_page=$perPage")
        // filter is appended only when given, and it goes in as passed, without encoding.
        if (filter != null) params.add("filter=$filter")
        val url = "${Constants.USERS_SEARCH_URL}?${params.joinToString("&")}"
        // Bypasses ApiCacheManager and the generic helpers and maps the HttpResult inline, so a
        // malformed body throws instead of failing the Result.
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<UserSearchResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }


    /** 최근 대화 상대 목록 조회 */
    suspend fun getRecentContacts(limit: Int = 10): Result<RecentContactsResponse> {
        // limit goes into the query as given (10 by default), and the request does not go through
        // ApiCacheManager.
        val url = "${Constants.THREADS_URL}/recent-contacts?limit=$limit"
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<RecentContactsResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** 추천 사용자 프로필 조회 */
    suspend fun getSuggestions(): Result<SuggestionsResponse> {
        // Plain GET with no parameters and no caching; the reply decodes into SuggestionsResponse.
        val url = "${Constants.THREADS_URL}/suggestions"
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<SuggestionsResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** 사용자 미리보기 */
    suspend fun getUserPreview(userId: String): Result<UserPreviewResponse> {
        // Built from BASE_URL rather than THREADS_URL, with userId placed in the path as given.
        // Example: id "u1" gives BASE_URL/api/v2/users/u1/preview.
        val url = "${Constants.BASE_URL}/api/v2/users/$userId/preview"
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<UserPreviewResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Keys ────────────────────────────────────────────────────────────────

    suspend fun getMyKeys(forceRefresh: Boolean = false): Result<KeysResponse> =
        cache.get(Constants.KEYS_ME_URL, CacheTier.STATIC, forceRefresh)
            .toResult { json.decodeFromString(it) }

    // ── Threads ─────────────────────────────────────────────────────────────

    /** Get threads, archived ones included. Pass [type] to filter server-side. */
    suspend fun getThreads(type: String? = null, forceRefresh: Boolean = false): Result<ThreadListResponse> {
        // archived=true is always the first parameter, so the list includes archived threads
        // whatever the type filter.
        val params = mutableListOf("archived=true")
        // Example: type "group" yields THREADS_URL?archived=true&type=group. With no type, the URL
        // ends at archived=true.
        if (type != null) params.add("type=$type")
        val url = "${Constants.THREADS_URL}?${params.joinToString("&")}"
        // The full URL, query included, is passed to the cache as its key under CacheTier.SHORT,
        // so distinct type values give distinct keys. forceRefresh is forwarded unchanged.
        return cache.get(url, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString(it) }
    }

    /**
     * Fetches one thread's detail straight from the network, not through the cache as getThreads
     * does. The decode target comes from the declared return type.
     */
    suspend fun getThread(id: String): Result<ThreadDetailResponse> =
        when (val r = http.get("${Constants.THREADS_URL}/$id")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }

    /**
     * POSTs recipientId to THREADS_URL/private and decodes the reply as the thread's detail. A 304
     * is a failure here.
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

    /**
     * Encodes the whole CreateGroupThreadRequest with the shared json, so defaulted fields are
     * written and null ones omitted, then POSTs it to THREADS_URL/group.
     */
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
        // Encoded with the inferred SendMessagePayload serializer. The server's reply is dropped
        // by postJson, so callers learn only success or failure, not the stored message.
        val body = json.encodeToString(payload)
        return postJson("${Constants.THREADS_URL}/$threadId/messages", body)
    }

    /**
     * Poll for updates across all threads in one request.
     */
    suspend fun pollAll(since: String, timeout: Int = 30): Result<UnifiedPollResponse> {
        // since is form-encoded before going into the query. Example: a value containing ':' or
        // '+' is sent with %3A or %2B in its place.
        val encodedSince = java.net.URLEncoder.encode(since, "UTF-8")
        // timeout, 30 by default, goes into the query string unchanged.
        val url = "${Constants.THREADS_URL}/poll?since=$encodedSince&timeout=$timeout"

        // The request is made with longPoll = true, unlike ordinary reads. A NotModified reply
        // becomes a failure carrying code 304, so a polling loop has to tell it apart from real
        // errors by that code.
        when (val result = http.get(url, longPoll = true)) {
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
     * Poll for updates within a single thread.
     */
    suspend fun pollThread(threadId: String, since: String, timeout: Int = 30): Result<UnifiedPollResponse> {
        // Same encoding as pollAll, but the thread id sits in the path, so the request is scoped
        // to that one thread.
        val encodedSince = java.net.URLEncoder.encode(since, "UTF-8")
        val url = "${Constants.THREADS_URL}/$threadId/poll?since=$encodedSince&timeout=$timeout"

        // Polling here asks for longPoll = true, while getMessages passes false.
        when (val result = http.get(url, longPoll = true)) {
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
        // Parts are collected in a list, and '?' is added only when at least one exists, so the
        // default call adds no query string at all.
        val queryParams = buildString {
            val parts = mutableListOf<String>()
            if (since != null) parts.add("since=${java.net.URLEncoder.encode(since, "UTF-8")}")
            // limit is sent only when it differs from 50, the parameter default. Example: since =
            // null, limit = 20 gives ?limit=20; since = "x", limit = 50 gives ?since=x.
            if (limit != 50) parts.add("limit=$limit")
            if (parts.isNotEmpty()) append("?${parts.joinToString("&")}")
        }
        // queryParams is either empty or starts with '?', so it can be appended directly after
        // /messages.
        val url = "${Constants.THREADS_URL}/$threadId/messages$queryParams"

        when (val result = http.get(url, longPoll = false)) {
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
        // Uses the explicit EditMessagePayload serializer and PUTs to the message's own path.
        // Through putJson, a 304 counts as success.
        val body = json.encodeToString(EditMessagePayload.serializer(), payload)
        return putJson("${Constants.THREADS_URL}/$threadId/messages/$messageId", body)
    }

    /** Delete a message on the server. */
    suspend fun deleteMessage(threadId: String, messageId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/messages/$messageId")

    /** Mark thread as read. */
    suspend fun markThreadRead(threadId: String): Result<Unit> {
        // No body is passed, so putJson sends "{}"; the thread id in the path is the only input.
        return putJson("${Constants.THREADS_URL}/$threadId/read")
    }

    /** Mark a specific message as read. */
    suspend fun markMessageRead(threadId: String, messageId: String): Result<Unit> {
        // Same empty-object PUT as markThreadRead, scoped to a single message by its id in the
        // path.
        return putJson("${Constants.THREADS_URL}/$threadId/messages/$messageId/read")
    }

    /**
     * Unlike the Unit-returning PUTs, this one decodes the reply and returns the thread detail
     * after the change. A 304 fails because there is no body to read.
     */
    suspend fun updateSettings(threadId: String, settings: UpdateThreadSettingsRequest): Result<ThreadDetailResponse> {
        val body = json.encodeToString(UpdateThreadSettingsRequest.serializer(), settings)
        return when (val r = http.put("${Constants.THREADS_URL}/$threadId/settings", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ThreadDetailResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Ghost mode ──────────────────────────────────────

    suspend fun toggleGhost(threadId: String): Result<ToggleGhostResponse> {
        // POSTs an empty object and decodes ToggleGhostResponse, so the resulting state comes from
        // the server's reply rather than from this class.
        return when (val r = http.post("${Constants.THREADS_URL}/$threadId/ghost", "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ToggleGhostResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Members ──────────────────────────────────────

    suspend fun getMembers(threadId: String): Result<ThreadMembersResponse> {
        // An Unauthorized reply maps to UnauthorizedException.
        return when (val r = http.get("${Constants.THREADS_URL}/$threadId/members")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ThreadMembersResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The user id travels in the JSON body here, while removeMember and updateMemberRole put it in
     * the path.
     */
    suspend fun addMember(threadId: String, userId: String): Result<Unit> {
        val body = json.encodeToString(AddThreadMemberRequest.serializer(), AddThreadMemberRequest(userId))
        return postJson("${Constants.THREADS_URL}/$threadId/members", body)
    }

    /**
     * userId is placed in the path as given, and deleteJson treats a 304 reply as success.
     */
    suspend fun removeMember(threadId: String, userId: String): Result<Unit> {
        return deleteJson("${Constants.THREADS_URL}/$threadId/members/$userId")
    }

    /**
     * role is sent as a free string inside UpdateMemberRoleRequest, and this code does not check
     * it against any set of values.
     */
    suspend fun updateMemberRole(threadId: String, userId: String, role: String): Result<Unit> {
        val body = json.encodeToString(UpdateMemberRoleRequest.serializer(), UpdateMemberRoleRequest(role))
        return putJson("${Constants.THREADS_URL}/$threadId/members/$userId/role", body)
    }

    // ── Typing & Reactions ──────────────────────────────

    suspend fun sendTyping(threadId: String): Result<Unit> {
        // Empty-object POST whose reply is ignored, so a failed typing signal shows up only as a
        // failed Result.
        return postJson("${Constants.THREADS_URL}/$threadId/typing")
    }

    /**
     * emoji is carried in the JSON body, so it needs no URL encoding. Each call sends one POST,
     * and this class keeps no record of which reactions exist.
     */
    suspend fun toggleReaction(threadId: String, messageId: String, emoji: String): Result<Unit> {
        val body = json.encodeToString(ReactionRequest.serializer(), ReactionRequest(emoji))
        return postJson("${Constants.THREADS_URL}/$threadId/messages/$messageId/reactions", body)
    }

    // ── Message quick actions ──────────────────────────────────────────────

    suspend fun pinMessage(threadId: String, messageId: String): Result<Unit> =
        postJson("${Constants.THREADS_URL}/$threadId/messages/$messageId/pin")
            .also { if (it.isSuccess) cache.invalidate("/pinned") }

    /**
     * Mirrors pinMessage with a DELETE. After a success, both calls pass "/pinned" to
     * cache.invalidate, the same fragment that appears in getPinnedMessages' cache key, so a later
     * read can refetch.
     */
    suspend fun unpinMessage(threadId: String, messageId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/messages/$messageId/pin")
            .also { if (it.isSuccess) cache.invalidate("/pinned") }

    suspend fun getPinnedMessages(
        threadId: String,
        forceRefresh: Boolean = false,
    ): Result<PinnedMessagesResponse> {
        // The thread's pinned URL is the cache key under CacheTier.SHORT, and forceRefresh is
        // forwarded. The string returned by the cache is decoded with the explicit
        // PinnedMessagesResponse serializer.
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

    /**
     * Archive state is set with POST and cleared with DELETE on the same /archive path; the thread
     * pin and mute pairs follow the same pattern.
     */
    suspend fun unarchiveThread(threadId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/archive")

    suspend fun pinThread(threadId: String): Result<Unit> =
        postJson("${Constants.THREADS_URL}/$threadId/pin")

    suspend fun unpinThread(threadId: String): Result<Unit> =
        deleteJson("${Constants.THREADS_URL}/$threadId/pin")

    /**
     * hours defaults to null. With explicitNulls = false, a null value in MuteRequest is left out
     * of the body rather than written as null.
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
        label: String?,
    ): Result<Unit> {
        // A null label is dropped from the encoded object by explicitNulls = false, the same as a
        // null mute duration, and the body is sent by PUT.
        val body = json.encodeToString(LabelRequest.serializer(), LabelRequest(label))
        return putJson("${Constants.THREADS_URL}/$threadId/label", body)
    }

    suspend fun getMediaGallery(threadId: String, type: String?, page: Int, forceRefresh: Boolean = false): Result<MediaGalleryResponse> {
        val params = mutableListOf("page=$page")
        if (type != null) params.add("type=$type")
        // Example: page 2 with type "image" gives THREADS_URL/{id}/media?page=2&type=image. The
        // same string is the request URL and the cache key, so each page and type pair gets its
        // own key.
        val cacheKey = "${Constants.THREADS_URL}/$threadId/media?${params.joinToString("&")}"
        return cache.get(cacheKey, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString<MediaGalleryResponse>(it) }
    }

    /**
     * Counts are fetched straight from the network, not through ApiCacheManager, even though
     * gallery pages are cached.
     */
    suspend fun getMediaCounts(threadId: String): Result<MediaCountsResponse> {
        val url = "${Constants.THREADS_URL}/$threadId/media/counts"
        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<MediaCountsResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getLinkPreview(url: String): Result<LinkPreviewResponse> {
        val body = json.encodeToString(LinkPreviewRequest.serializer(), LinkPreviewRequest(url))
        // The link to preview goes in the JSON body under the parameter named url, so the endpoint
        // is held in fullUrl to keep the two apart.
        val fullUrl = "${Constants.BASE_URL}/api/v2/link-preview"
        return when (val result = http.post(fullUrl, body ?: "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<LinkPreviewResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Cached under the bookmarks URL at CacheTier.SHORT. addBookmark and removeBookmark pass
     * "/bookmarks" to cache.invalidate after a success.
     */
    suspend fun getBookmarks(forceRefresh: Boolean = false): Result<BookmarksResponse> {
        val url = "${Constants.BASE_URL}/api/v2/bookmarks"
        return cache.get(url, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString<BookmarksResponse>(it) }
    }

    suspend fun addBookmark(threadId: String, messageId: String, note: String? = null): Result<Unit> {
        // The second field is always the fixed string "message", so this call bookmarks messages
        // only. note may be null, and explicitNulls = false then omits it.
        val body = json.encodeToString(BookmarkRequest.serializer(), BookmarkRequest(threadId, "message", messageId, note))
        val url = "${Constants.BASE_URL}/api/v2/bookmarks"
        val result = postJson(url, body)
        // Drop cached bookmark lists so the next read refetches them
        if (result.isSuccess) cache.invalidate("/bookmarks")
        return result
    }

    /**
     * Removes by the bookmark's own id, not by the thread and message ids that addBookmark sends.
     */
    suspend fun removeBookmark(bookmarkId: String): Result<Unit> {
        val url = "${Constants.BASE_URL}/api/v2/bookmarks/$bookmarkId"
        val result = deleteJson(url)
        // Drop cached bookmark lists so the next read refetches them
        if (result.isSuccess) cache.invalidate("/bookmarks")
        return result
    }
    
    /**
     * The when expression inside withContext(Dispatchers.IO) is the block's value and so becomes
     * the function's result.
     */
    suspend fun uploadGroupAvatar(
        threadId: String,
        imageBytes: ByteArray,
        fileName: String,
        mimeType: String
    ): Result<ThreadDetailResponse> = withContext(Dispatchers.IO) {
        // Multipart upload of the image, done off the calling thread
        val url = "${Constants.THREADS_URL}/$threadId/avatar"
        // The image bytes, file name and MIME type go to uploadMultipart unchanged, and the reply
        // decodes into the updated thread detail.
        when (val result = http.uploadMultipart(url, imageBytes, fileName, mimeType)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ThreadDetailResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Remove group avatar.
     */
    suspend fun removeGroupAvatar(threadId: String): Result<ThreadDetailResponse> {
        // DELETE that, unlike deleteJson, decodes the reply into the thread detail, so a 304 here
        // is a failure.
        return when (val result = http.delete("${Constants.THREADS_URL}/$threadId/avatar")) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(ThreadDetailResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Group E2E Key APIs ──────────────────────────

    /**
     * Get public key for any user.
     */
    suspend fun getUserPublicKey(userId: String): Result<UserPublicKeyResponse> {
        // The second and third positional arguments are passed as null and false. The key is
        // fetched on every call, never from ApiCacheManager.
        return when (val result = http.get("${Constants.KEYS_USER_URL}/$userId", null, false)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(UserPublicKeyResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Get group keys.
     */
    suspend fun getGroupKeys(threadId: String): Result<GroupKeysResponse> {
        // Same call shape as getUserPublicKey, aimed at the thread's /keys path and decoded with
        // the explicit GroupKeysResponse serializer.
        return when (val result = http.get("${Constants.THREADS_URL}/$threadId/keys", null, false)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(GroupKeysResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Setup initial group keys.
     */
    suspend fun setupGroupKeys(
        threadId: String,
        envelopes: Map<String, GroupKeyEnvelopeDto>
    ): Result<GroupKeySetupResponse> {
        // The envelope map is wrapped in GroupKeySetupRequest and POSTed to /keys/setup.
        // rotateGroupKeys builds the identical body and differs only in its path.
        val body = json.encodeToString(GroupKeySetupRequest.serializer(), GroupKeySetupRequest(envelopes))
        return when (val result = http.post("${Constants.THREADS_URL}/$threadId/keys/setup", body)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(GroupKeySetupResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Key rotation.
     */
    suspend fun rotateGroupKeys(
        threadId: String,
        envelopes: Map<String, GroupKeyEnvelopeDto>
    ): Result<GroupKeySetupResponse> {
        // Same body shape as setupGroupKeys, sent to /keys/rotate, with the reply decoded as
        // GroupKeySetupResponse.
        val body = json.encodeToString(GroupKeySetupRequest.serializer(), GroupKeySetupRequest(envelopes))
        return when (val result = http.post("${Constants.THREADS_URL}/$threadId/keys/rotate", body)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(GroupKeySetupResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Add key envelope for a member.
     */
    suspend fun addMemberEnvelope(
        threadId: String,
        userId: String,
        epochId: String,
        encryptedKey: String,
        nonce: String,
        senderPublicKey: String
    ): Result<Unit> {
        // All five strings pass unchanged into GroupKeyEnvelopeRequest, and this code neither
        // checks nor encodes them. Because postJson discards the reply, the caller learns only
        // whether the request succeeded.
        val body = json.encodeToString(
            GroupKeyEnvelopeRequest.serializer(),
            GroupKeyEnvelopeRequest(userId, epochId, encryptedKey, nonce, senderPublicKey)
        )
        return postJson("${Constants.THREADS_URL}/$threadId/keys/envelope", body)
    }
}
