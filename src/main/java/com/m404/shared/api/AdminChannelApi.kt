/*
 * Each method builds a URL under baseUrl, calls the shared client, and maps its four HttpResult
 * cases to a Result. A success body is decoded with the lenient json, Unauthorized becomes
 * UnauthorizedException, Error goes through ApiException.fromHttpError, and NotModified becomes an
 * ApiException with code 304. Channel writes go through actionResult, which may read an error body
 * as an action response. Message writes go through unitResult, which drops the body. The class
 * holds no state beyond the client and the json settings.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminChannelActionResponse
import com.m404.shared.model.AdminChannelDetailResponse
import com.m404.shared.model.AdminChannelListResponse
import com.m404.shared.model.AdminChannelMessagesResponse
import com.m404.shared.model.AdminChannelRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Admin channels API.
 * Endpoints:
 *   GET    /admin/channels
 *   GET    /admin/channels/{id}
 *   POST   /admin/channels
 *   PUT    /admin/channels/{id}
 *   DELETE /admin/channels/{id}
 *   GET    /admin/channels/{id}/messages[?since=...]
 *   POST   /admin/channels/{id}/messages
 *   DELETE /admin/channels/{id}/messages/{messageId}
 */
class AdminChannelApi(private val http: PlatformHttpClient) {
    /**
     * Unknown server fields are skipped; a null or unknown value for a non-nullable field with a
     * default takes that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    /**
     * Every endpoint shares the /api/v1 prefix on the configured base URL.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /**
     * Decoding is not wrapped, so a malformed success body throws out of this call instead of
     * returning a failure.
     */
    suspend fun getChannels(): Result<AdminChannelListResponse> {
        return when (val r = http.get("$baseUrl/admin/channels")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminChannelListResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * id is placed in the path as it is, with the same result mapping as getChannels.
     */
    suspend fun getChannel(id: String): Result<AdminChannelDetailResponse> {
        return when (val r = http.get("$baseUrl/admin/channels/$id")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminChannelDetailResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun createChannel(request: AdminChannelRequest): Result<AdminChannelActionResponse> {
        // With this Json's settings, properties still at their default values, such as a null
        // slug, are left out of the body.
        val body = json.encodeToString(AdminChannelRequest.serializer(), request)
        return actionResult(http.post("$baseUrl/admin/channels", body))
    }

    suspend fun updateChannel(id: String, request: AdminChannelRequest): Result<AdminChannelActionResponse> {
        val body = json.encodeToString(AdminChannelRequest.serializer(), request)
        return actionResult(http.put("$baseUrl/admin/channels/$id", body))
    }

    suspend fun deleteChannel(id: String): Result<AdminChannelActionResponse> {
        // Sends no body; the outcome still goes through actionResult.
        return actionResult(http.delete("$baseUrl/admin/channels/$id"))
    }

    /**
     * A null [since] fetches the latest page; otherwise only messages after that server time.
     */
    suspend fun getMessages(id: String, since: String? = null): Result<AdminChannelMessagesResponse> {
        // An empty since is treated like null. Otherwise the value is URL-encoded as a query
        // parameter.
        val url = if (since.isNullOrEmpty()) {
            "$baseUrl/admin/channels/$id/messages"
        } else {
            "$baseUrl/admin/channels/$id/messages?since=${urlEncode(since)}"
        }
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminChannelMessagesResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The body is {"content": ..., "reply_to_id": ...}; reply_to_id is left out when null. The
     * response body is not read, callers refetch the messages.
     */
    suspend fun sendMessage(channelId: String, content: String, replyToId: String? = null): Result<Unit> {
        // content is written as a JSON string, so quotes and newlines in it are escaped.
        val body = buildJsonObject {
            put("content", content)
            if (replyToId != null) put("reply_to_id", replyToId)
        }.toString()
        return unitResult(http.post("$baseUrl/admin/channels/$channelId/messages", body))
    }

    suspend fun deleteMessage(channelId: String, messageId: String): Result<Unit> {
        // Any success counts as deleted, with no body read.
        return unitResult(http.delete("$baseUrl/admin/channels/$channelId/messages/$messageId"))
    }

    /**
     * An error body that decodes as an action response is returned as a success, so callers read
     * its success field rather than rely on isSuccess alone.
     */
    private fun actionResult(r: HttpResult): Result<AdminChannelActionResponse> = when (r) {
        is HttpResult.Success -> Result.success(
            json.decodeFromString<AdminChannelActionResponse>(r.body)
        )
        is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
        is HttpResult.Error -> try {
            // The error message is parsed as an action response. When it is plain text or another
            // shape, the exception leads to the usual HTTP error failure.
            Result.success(json.decodeFromString<AdminChannelActionResponse>(r.message))
        } catch (e: Exception) {
            Result.failure(ApiException.fromHttpError(r.code, r.message))
        }
        is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
    }

    /**
     * Shared by the two message writes; only the outcome matters, not the body.
     */
    private fun unitResult(r: HttpResult): Result<Unit> = when (r) {
        is HttpResult.Success -> Result.success(Unit)
        is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
        is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
        is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
    }
}
