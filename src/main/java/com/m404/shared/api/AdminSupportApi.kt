/*
 * Wraps the admin side of the support endpoints as suspend calls that return Result. Each method
 * builds a URL under baseUrl and sends it through the injected PlatformHttpClient with get, post
 * or put. It then maps the HttpResult the same way each time: Success decodes the body with the
 * shared lenient Json, Unauthorized becomes UnauthorizedException, Error goes through
 * ApiException.fromHttpError, and NotModified becomes an ApiException carrying 304. The instance
 * holds no mutable state, so calls need no set order.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AddMessageRequest
import com.m404.shared.model.AddMessageResponse
import com.m404.shared.model.AdminKeyDataResponse
import com.m404.shared.model.AdminPollResponse
import com.m404.shared.model.AdminSupportActionResponse
import com.m404.shared.model.AdminTicketListResponse
import com.m404.shared.model.AdminTicketMessagesResponse
import com.m404.shared.model.StoreKeyRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import java.net.URLEncoder
import kotlinx.serialization.json.Json

class AdminSupportApi(private val http: PlatformHttpClient) {
    /**
     * ignoreUnknownKeys lets the server add response fields without breaking decoding. With
     * coerceInputValues, a null sent for a non-nullable property that has a default takes that
     * default instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    /**
     * Ticket listing, close and reopen sit under admin/support below this root, while key, message
     * and poll calls sit under support.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /**
     * Only non-default filters reach the query. For example, status "open", search "a b" and page
     * 2 give "?status=open&search=a+b&page=2", while the defaults give the bare tickets URL.
     */
    suspend fun getTickets(status: String? = null, search: String? = null, page: Int = 1): Result<AdminTicketListResponse> {
        val params = buildList {
            // Both "all" and blank mean no status filter, so neither is sent. The status value is
            // inserted without encoding.
            if (!status.isNullOrBlank() && status != "all") add("status=$status")
            if (!search.isNullOrBlank()) add("search=${URLEncoder.encode(search, "UTF-8")}")
            // Page 1 and any lower value are left out, so the server's own first page applies.
            if (page > 1) add("page=$page")
        }
        // The "?" is added only when at least one parameter exists, which avoids a trailing "?" on
        // the bare URL.
        val query = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        // decodeFromString runs outside the Result wrapping, so a body that does not match the
        // model throws from this function rather than returning a failure.
        return when (val r = http.get("$baseUrl/admin/support/tickets$query")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminTicketListResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun closeTicket(id: String): Result<AdminSupportActionResponse> {
        // The close action carries no data, so the body is an empty JSON object. The id goes into
        // the path as given.
        return when (val r = http.post("$baseUrl/admin/support/tickets/$id/close", "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminSupportActionResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun reopenTicket(id: String): Result<AdminSupportActionResponse> {
        // Same shape as closeTicket, but it posts to the reopen action of the same ticket path.
        return when (val r = http.post("$baseUrl/admin/support/tickets/$id/reopen", "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminSupportActionResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getAdminKey(): Result<AdminKeyDataResponse> {
        // Reads the admin's key record from the support key path rather than the admin/support
        // tree.
        return when (val r = http.get("$baseUrl/support/key/admin")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminKeyDataResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun storeKey(request: StoreKeyRequest): Result<AdminSupportActionResponse> {
        // The request is serialized with its generated serializer through the same Json instance
        // and sent as the PUT body.
        val bodyJson = json.encodeToString(StoreKeyRequest.serializer(), request)
        return when (val r = http.put("$baseUrl/support/key", bodyJson)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminSupportActionResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getMessages(ticketId: String): Result<AdminTicketMessagesResponse> {
        return when (val r = http.get("$baseUrl/support/tickets/$ticketId/messages")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminTicketMessagesResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun addMessage(ticketId: String, request: AddMessageRequest): Result<AddMessageResponse> {
        val bodyJson = json.encodeToString(AddMessageRequest.serializer(), request)
        // The message is posted to the same path that getMessages reads, and the server's reply is
        // decoded as AddMessageResponse.
        return when (val r = http.post("$baseUrl/support/tickets/$ticketId/messages", bodyJson)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AddMessageResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Asks for updates on one ticket after the since value. The ticketId is placed in the path
     * unencoded, unlike since.
     */
    suspend fun poll(ticketId: String, since: String): Result<AdminPollResponse> {
        val encodedSince = URLEncoder.encode(since, "UTF-8")
        // since is form-encoded so reserved characters cannot split the query; no etag is passed,
        // so each poll reaches the server.
        return when (val r = http.get("$baseUrl/support/tickets/$ticketId/poll?since=$encodedSince")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminPollResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
