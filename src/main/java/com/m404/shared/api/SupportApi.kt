/*
 * Exposes the support-ticket endpoints as suspend functions that return Result. Most calls build a
 * URL from baseUrl and go through getJson or postForJson. These send the request through
 * PlatformHttpClient and turn each HttpResult case into either a decoded body or an exception. The
 * public key is the exception: it is read through CacheManager on the STATIC tier. Request bodies
 * are encoded with the same Json instance that decodes the responses.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AddMessageRequest
import com.m404.shared.model.AddMessageResponse
import com.m404.shared.model.CreateTicketRequest
import com.m404.shared.model.CreateTicketResponse
import com.m404.shared.model.SupportKeyResponse
import com.m404.shared.model.TicketListResponse
import com.m404.shared.model.TicketMessagesResponse
import com.m404.shared.model.TicketPollResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/**
 * Human support API using the shared HTTP client.
 */
class SupportApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the models lack, and coerceInputValues falls
     * back to property defaults for nulls or unknown enum values where a default exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * The receiver string is the full URL. Only Success is decoded into T. Unauthorized becomes
     * UnauthorizedException, Error carries its code and message into ApiException, and NotModified
     * fails with a 304 ApiException, so no body reaches the caller in that case.
     */
    private suspend inline fun <reified T> String.getJson(longPoll: Boolean = false): Result<T> {
        return when (val result = http.get(url = this, longPoll = longPoll)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString<T>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    private suspend inline fun <reified T> String.postForJson(body: String? = null): Result<T> {
        // When no body is given, an empty JSON object is posted instead.
        val payload = body ?: "{}"
        return when (val result = http.post(url = this, body = payload)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString<T>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    private val baseUrl = "${Constants.BASE_URL}/api/v1/support"

    /** GET /support/tickets */
    suspend fun listTickets(): Result<TicketListResponse> {
        return "$baseUrl/tickets".getJson()
    }

    /** GET /support/key (STATIC — cached) */
    suspend fun getPublicKey(forceRefresh: Boolean = false): Result<SupportKeyResponse> {
        // A forceRefresh of true is handed to the cache. The stored value is a raw JSON string,
        // which the lambda passed to toResult decodes into SupportKeyResponse.
        val result = cache.get(
            "$baseUrl/key",
            CacheTier.STATIC,
            forceRefresh
        )
        return result.toResult { jsonStr ->
            json.decodeFromString<SupportKeyResponse>(jsonStr)
        }
    }

    /** POST /support/tickets */
    suspend fun createTicket(request: CreateTicketRequest): Result<CreateTicketResponse> {
        val body = json.encodeToString(CreateTicketRequest.serializer(), request)
        return "$baseUrl/tickets".postForJson(body)
    }

    /** GET /support/tickets/{ticket_id}/messages */
    suspend fun getMessages(ticketId: String): Result<TicketMessagesResponse> {
        return "$baseUrl/tickets/$ticketId/messages".getJson()
    }

    /** POST /support/tickets/{ticket_id}/messages */
    suspend fun addMessage(ticketId: String, request: AddMessageRequest): Result<AddMessageResponse> {
        val body = json.encodeToString(AddMessageRequest.serializer(), request)
        return "$baseUrl/tickets/$ticketId/messages".postForJson(body)
    }

    /** GET /support/tickets/{ticket_id}/poll?since={timestamp} */
    suspend fun poll(ticketId: String, since: String): Result<TicketPollResponse> {
        // The timestamp is URL-encoded, so a '+' becomes "%2B" and is not read as a space.
        // ticketId is inserted unencoded, and longPoll = true is passed to the client.
        val encoded = java.net.URLEncoder.encode(since, "UTF-8")
        return "$baseUrl/tickets/$ticketId/poll?since=$encoded".getJson(longPoll = true)
    }
}
