/*
 * Wraps four admin review-moderation endpoints: listing review reports, hiding or unhiding a
 * review, and setting a report's status. Each method builds a URL under Constants.BASE_URL plus
 * "/api/v1", sends it through the shared PlatformHttpClient, and turns the returned HttpResult
 * into a Kotlin Result. A success body is decoded into a response model with one lenient Json
 * instance. Unauthorized becomes UnauthorizedException, Error goes through
 * ApiException.fromHttpError, and NotModified becomes a 304 ApiException.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminReviewActionResponse
import com.m404.shared.model.AdminReviewReportListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * AdminReviewsApi - Review-reports moderation endpoints.
 *
 * Paths:
 *   GET  /admin/reviews/reports
 *   PUT  /admin/reviews/{reviewId}/hide
 *   PUT  /admin/reviews/{reviewId}/unhide
 *   PUT  /admin/reviews/reports/{reportId}
 */
class AdminReviewsApi(
    private val http: PlatformHttpClient
) {
    /**
     * ignoreUnknownKeys lets response fields that the models lack be skipped. coerceInputValues
     * makes nulls or unknown enum values fall back to property defaults where the model has them.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /** GET /admin/reviews/reports */
    suspend fun getReports(
        page: Int = 1,
        search: String? = null,
        status: String? = null
    ): Result<AdminReviewReportListResponse> {
        // The page parameter is always sent, so the query string is never empty. For example,
        // page=2, search=null and status="open" gives "?page=2&status=open".
        val params = buildList {
            add("page=$page")
            // Null or blank filters are left out entirely rather than sent as empty values.
            if (!search.isNullOrBlank()) add("search=${urlEncode(search)}")
            if (!status.isNullOrBlank()) add("status=$status")
        }
        val url = "$baseUrl/admin/reviews/reports?${params.joinToString("&")}"
        // Only the transport outcome is mapped to a failure. A Success body that fails to decode
        // throws out of the call instead of becoming a failure Result.
        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminReviewReportListResponse.serializer(), result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** PUT /admin/reviews/{reviewId}/hide */
    suspend fun hideReview(reviewId: String, reason: String): Result<AdminReviewActionResponse> {
        // JsonPrimitive renders the reason as a quoted, escaped JSON string. A reason of He said
        // "no" becomes {"reason":"He said \"no\""}, so quotes in user text keep the body valid.
        val body = "{\"reason\":" + JsonPrimitive(reason) + "}"
        // reviewId is placed into the path as given, with no encoding.
        val url = "$baseUrl/admin/reviews/$reviewId/hide"
        return when (val result = http.put(url, body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminReviewActionResponse.serializer(), result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** PUT /admin/reviews/{reviewId}/unhide */
    suspend fun unhideReview(reviewId: String): Result<AdminReviewActionResponse> {
        val url = "$baseUrl/admin/reviews/$reviewId/unhide"
        // The request carries "{}", an empty JSON object, because this endpoint needs no fields.
        return when (val result = http.put(url, "{}")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminReviewActionResponse.serializer(), result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** PUT /admin/reviews/reports/{reportId} */
    suspend fun resolveReport(reportId: String, status: String): Result<AdminReviewActionResponse> {
        // Built the same way as the hide body, so the status value is escaped as a JSON string.
        val body = "{\"status\":" + JsonPrimitive(status) + "}"
        val url = "$baseUrl/admin/reviews/reports/$reportId"
        return when (val result = http.put(url, body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminReviewActionResponse.serializer(), result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
