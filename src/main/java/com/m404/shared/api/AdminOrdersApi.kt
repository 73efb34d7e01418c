/*
 * Wraps the admin order endpoints: a filtered, paged order list, a single order, and a forced
 * status change. Each method builds a URL under the versioned base path, calls the shared HTTP
 * client, and maps its HttpResult into a Kotlin Result. Success bodies are decoded with a lenient
 * Json instance. Unauthorized becomes UnauthorizedException, and the other outcomes become
 * ApiException.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminOrderActionResponse
import com.m404.shared.model.AdminOrderDetailResponse
import com.m404.shared.model.AdminOrderListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AdminOrdersApi(private val http: PlatformHttpClient) {

    /**
     * ignoreUnknownKeys lets responses carry fields the models lack. coerceInputValues substitutes
     * defaults when non-nullable fields with defaults receive null or unknown enum values.
     */
    private val json = Json { 
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getOrders(
        page: Int = 1,
        search: String? = null,
        status: String? = null,
        currency: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null
    ): Result<AdminOrderListResponse> {
        // The page is always sent, and null or blank filters are left out, so page 2 with status
        // "paid" gives "page=2&status=paid". Search goes through urlEncode, and the other values
        // are appended as given.
        val params = mutableListOf("page=$page")
        if (!search.isNullOrBlank()) params.add("search=${urlEncode(search)}")
        if (!status.isNullOrBlank()) params.add("status=$status")
        if (!currency.isNullOrBlank()) params.add("currency=$currency")
        if (!dateFrom.isNullOrBlank()) params.add("date_from=$dateFrom")
        if (!dateTo.isNullOrBlank()) params.add("date_to=$dateTo")
        
        val url = "$baseUrl/admin/orders?${params.joinToString("&")}"
        // A NotModified reply becomes a failure with code 304, so a success result always carries
        // a decoded body.
        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminOrderListResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
            }
    }

    suspend fun getOrder(id: String): Result<AdminOrderDetailResponse> {
        // The id is placed into the path as given.
        val url = "$baseUrl/admin/orders/$id"
        // If a success body cannot be decoded, decodeFromString throws out of this function
        // instead of returning a failed Result.
        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminOrderDetailResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
            }
    }

    suspend fun forceStatus(
        id: String, 
        status: String, 
        reason: String
    ): Result<AdminOrderActionResponse> {
        val url = "$baseUrl/admin/orders/$id/status"
        // Builds a JSON object with string fields status and reason, which is sent with PUT.
        val body = buildJsonObject {
            put("status", status)
            put("reason", reason)
        }.toString()
        return when (val result = http.put(url, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminOrderActionResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
            }
    }
}
