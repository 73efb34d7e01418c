/*
 * Wraps the admin dispute endpoints of the server. Each method builds a URL under baseUrl and, for
 * actions, a hand-assembled JSON body, then calls the injected PlatformHttpClient. It maps the
 * returned HttpResult into a Kotlin Result: success bodies are decoded into response models with
 * the lenient decoder, Unauthorized becomes UnauthorizedException, Error goes through
 * ApiException.fromHttpError and NotModified becomes an ApiException with code 304. The class
 * keeps no per-call state, so its methods can be called in any order.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminDisputeActionResponse
import com.m404.shared.model.AdminDisputeDetailResponse
import com.m404.shared.model.AdminDisputeListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class AdminDisputesApi(private val http: PlatformHttpClient) {

    /**
     * ignoreUnknownKeys keeps decoding working when the server adds fields, and coerceInputValues
     * lets a null or unknown value fall back to a property's default where the model declares one.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /**
     * page is always sent, while search and status are added only when non-blank, so
     * getDisputes(2) requests ".../admin/disputes?page=2".
     */
    suspend fun getDisputes(page: Int = 1, search: String? = null, status: String? = null): Result<AdminDisputeListResponse> {
        val params = mutableListOf("page=$page")
        if (!search.isNullOrBlank()) params.add("search=${urlEncode(search)}")
        if (!status.isNullOrBlank()) params.add("status=${status}")
        val path = "$baseUrl/admin/disputes?${params.joinToString("&")}"
        // The when has no else branch, so it is exhaustive over HttpResult, and a new result type
        // would need a branch in every method here.
        return when (val r = http.get(path)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminDisputeListResponse.serializer(), r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getDispute(id: String): Result<AdminDisputeDetailResponse> {
        val path = "$baseUrl/admin/disputes/$id"
        return when (val r = http.get(path)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminDisputeDetailResponse.serializer(), r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The body is an empty JSON object because this action carries no fields and is selected by
     * the path alone.
     */
    suspend fun markUnderReview(id: String): Result<AdminDisputeActionResponse> {
        val path = "$baseUrl/admin/disputes/$id/under-review"
        val body = "{}"
        return when (val r = http.post(path, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminDisputeActionResponse.serializer(), r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * notes is passed through JsonPrimitive, whose text is a quoted, escaped JSON string, and
     * buyer_ratio is left out when null. For example, resolution "x", notes "ok" and buyerRatio
     * 0.5 produce {"resolution":"x","notes":"ok","buyer_ratio":0.5}, which is sent with PUT.
     */
    suspend fun resolve(id: String, resolution: String, notes: String, buyerRatio: Float? = null): Result<AdminDisputeActionResponse> {
        val body = buildString {
            append("{\"resolution\":\"$resolution\",\"notes\":${JsonPrimitive(notes)}")
            if (buyerRatio != null) append(",\"buyer_ratio\":$buyerRatio")
            append("}")
        }
        val path = "$baseUrl/admin/disputes/$id/resolve"
        return when (val r = http.put(path, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminDisputeActionResponse.serializer(), r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The message is wrapped in JsonPrimitive so that quotes and newlines inside it come out
     * escaped in the POST body.
     */
    suspend fun addMessage(id: String, message: String): Result<AdminDisputeActionResponse> {
        val body = "{\"message\":${JsonPrimitive(message)}}"
        val path = "$baseUrl/admin/disputes/$id/message"
        return when (val r = http.post(path, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminDisputeActionResponse.serializer(), r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
