/*
 * Wraps the vendor dispute endpoints: a paged list that can be filtered by status, the detail of
 * one dispute, and posting a message to a dispute thread. Each method builds a URL under the
 * disputes base path and makes one request through the PlatformHttpClient. It then maps the
 * HttpResult into a Kotlin Result. Success bodies are decoded with the shared lenient Json,
 * Unauthorized becomes UnauthorizedException, Error becomes ApiException, and NotModified becomes
 * a 304 ApiException. No cache or other mutable state is kept between calls.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.VendorDisputeDetailResponse
import com.m404.shared.model.VendorDisputeListResponse
import com.m404.shared.model.VendorDisputeMessageResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/**
 * Vendor dispute API — lists disputes, fetches detail, and sends messages.
 */
class VendorDisputeApi(private val http: PlatformHttpClient) {

    /**
     * Unknown response keys are skipped, and coerceInputValues makes null or unknown enum values
     * fall back to a non-nullable field's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/disputes"

    /** List disputes for the vendor. */
    suspend fun getDisputes(
        status: String? = null,
        page: Int = 1,
    ): Result<VendorDisputeListResponse> {
        // With status "open" and page 2 the query is "?page=2&status=open". With a null status it
        // is just "?page=1".
        val params = mutableListOf("page=$page")
        status?.let { params.add("status=$it") }
        val url = "$baseUrl?${params.joinToString("&")}"

        // A Success body that fails to decode throws out of this call rather than becoming a
        // failed Result.
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorDisputeListResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** Get dispute detail for the vendor. */
    suspend fun getDispute(disputeId: String): Result<VendorDisputeDetailResponse> {
        val url = "$baseUrl/$disputeId"

        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorDisputeDetailResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** Send a message in the dispute thread as the vendor. */
    suspend fun addMessage(disputeId: String, message: String): Result<VendorDisputeMessageResponse> {
        val url = "$baseUrl/$disputeId/message"
        // Sends a one-field JSON object such as {"message":"hi"}, encoded with the same Json
        // instance.
        val body = json.encodeToString(mapOf("message" to message))

        return when (val r = http.post(url, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorDisputeMessageResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
