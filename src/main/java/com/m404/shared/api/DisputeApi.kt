/*
 * Wraps the dispute endpoints under the v1 API path: each suspend method makes one GET or POST
 * through PlatformHttpClient and folds the HttpResult into a Kotlin Result. A successful body is
 * decoded as JSON into the declared response type. Unauthorized becomes UnauthorizedException,
 * Error becomes an ApiException built from its code and message, and NotModified becomes an
 * ApiException with code 304. The class holds no mutable state; only the Json configuration and
 * the base URL are shared.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AddDisputeMessageRequest
import com.m404.shared.model.AddDisputeMessageResponse
import com.m404.shared.model.CreateDisputeRequest
import com.m404.shared.model.CreateDisputeResponse
import com.m404.shared.model.DisputeCheckResponse
import com.m404.shared.model.DisputeDetailResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class DisputeApi(private val http: PlatformHttpClient) {

    /**
     * ignoreUnknownKeys lets responses carry fields the models lack. coerceInputValues substitutes
     * defaults for nulls in non-nullable properties and for unknown enum values. A body that still
     * fails to decode throws from decodeFromString rather than becoming a failure.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /**
     * Identifiers go into the path as given, without encoding; for order o1 and shop s1 the
     * request goes to BASE_URL/api/v1/orders/o1/dispute/s1/check.
     */
    suspend fun checkEligibility(
        orderId: String,
        shopId: String,
    ): Result<DisputeCheckResponse> = when (val r = http.get("$baseUrl/orders/$orderId/dispute/$shopId/check")) {
        is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
        is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
        is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
        is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
    }

    /**
     * Posts the encoded request to the same order and shop path that the check uses, without the
     * trailing check segment.
     */
    suspend fun openDispute(
        orderId: String,
        shopId: String,
        request: CreateDisputeRequest,
    ): Result<CreateDisputeResponse> {
        val body = json.encodeToString(request)
        return when (val r = http.post("$baseUrl/orders/$orderId/dispute/$shopId", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getDispute(disputeId: String): Result<DisputeDetailResponse> = when (val r = http.get("$baseUrl/disputes/$disputeId")) {
        is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
        is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
        is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
        is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
    }

    /**
     * Messages are addressed by dispute id alone, not by order or shop.
     */
    suspend fun addMessage(
        disputeId: String,
        request: AddDisputeMessageRequest,
    ): Result<AddDisputeMessageResponse> {
        val body = json.encodeToString(request)
        return when (val r = http.post("$baseUrl/disputes/$disputeId/messages", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
