package com.m404.app.data.api

import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AddThreadMemberRequest
import com.m404.shared.model.ReactionRequest
import com.m404.shared.model.ThreadDetailResponse
import com.m404.shared.model.ThreadMembersResponse
import com.m404.shared.model.ToggleGhostResponse
import com.m404.shared.model.UpdateMemberRoleRequest
import com.m404.shared.model.UpdateThreadSettingsRequest
import com.m404.shared.network.HttpResult
import kotlinx.serialization.json.Json

// This file shows part 5 of 8 of the ThreadApi class: the thread settings,
// ghost mode, membership, typing and reaction calls. It uses these members
// declared in other parts:
//   private suspend fun postJson(url: String, body: String): Result<Unit>  (body has a default)
//   private suspend fun putJson(url: String, body: String): Result<Unit>
//   private suspend fun deleteJson(url: String): Result<Unit>
class ThreadApi(
    private val http: TorAwareHttpClient,
    val json: Json,
) {
    /**
     * Only Success yields a value; 304 becomes a failure because a response body is needed. A
     * malformed body throws from decodeFromString rather than returning a failure.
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
        // The body is an empty JSON object and carries no target state, so the resulting ghost
        // state is known only from the decoded ToggleGhostResponse.
        return when (val r = http.post("${Constants.THREADS_URL}/$threadId/ghost", "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ToggleGhostResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Members ──────────────────────────────────────

    suspend fun getMembers(threadId: String): Result<ThreadMembersResponse> {
        // This request is sent with requiresAuth = false, so the member list is fetched without
        // credentials, yet an Unauthorized reply still maps to UnauthorizedException.
        return when (val r = http.get("${Constants.THREADS_URL}/$threadId/members", requiresAuth = false)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ThreadMembersResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The user id goes in the JSON body here, while removal and role changes put it in the path.
     */
    suspend fun addMember(threadId: String, userId: String): Result<Unit> {
        val body = json.encodeToString(AddThreadMemberRequest.serializer(), AddThreadMemberRequest(userId))
        return postJson("${Constants.THREADS_URL}/$threadId/members", body)
    }

    /**
     * Both ids are inserted into the path as-is, so they must not contain '/' or other reserved
     * characters.
     */
    suspend fun removeMember(threadId: String, userId: String): Result<Unit> {
        return deleteJson("${Constants.THREADS_URL}/$threadId/members/$userId")
    }

    suspend fun updateMemberRole(threadId: String, userId: String, role: String): Result<Unit> {
        val body = json.encodeToString(UpdateMemberRoleRequest.serializer(), UpdateMemberRoleRequest(role))
        return putJson("${Constants.THREADS_URL}/$threadId/members/$userId/role", body)
    }

    // ── Typing & Reactions ──────────────────────────────

    suspend fun sendTyping(threadId: String): Result<Unit> {
        // No body is passed, so postJson's default body is sent.
        return postJson("${Constants.THREADS_URL}/$threadId/typing")
    }

    /**
     * Only the emoji is sent, so the request does not say whether to add or remove the reaction.
     */
    suspend fun toggleReaction(threadId: String, messageId: String, emoji: String): Result<Unit> {
        val body = json.encodeToString(ReactionRequest.serializer(), ReactionRequest(emoji))
        return postJson("${Constants.THREADS_URL}/$threadId/messages/$messageId/reactions", body)
    }

}
