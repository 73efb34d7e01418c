/*
 * Wraps three review endpoints: an eligibility check read through the cache manager's short tier,
 * plus two POSTs that submit and report a review. Each method returns a Kotlin Result. A success
 * carries the decoded JSON body, while unauthorized, error and not-modified HTTP outcomes become
 * failures with matching exceptions. Submit and check share one URL, which ties the cache to the
 * order of calls.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.CreateReviewRequest
import com.m404.shared.model.CreateReviewResponse
import com.m404.shared.model.ReportReviewRequest
import com.m404.shared.model.ReportReviewResponse
import com.m404.shared.model.ReviewCheckResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class ReviewApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {

    /**
     * ignoreUnknownKeys lets responses carry fields the models lack, and coerceInputValues turns
     * nulls or unknown enum values into property defaults instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    // ── Check Eligibility ────────────────────────────────────

    suspend fun checkEligibility(
        orderId: String,
        shopId: String,
        forceRefresh: Boolean = false,
    ): Result<ReviewCheckResponse> {
        // The URL doubles as the cache key, so any change to it must match the URL built in
        // submitReview.
        val url = "$baseUrl/orders/$orderId/review/$shopId"

        // forceRefresh goes to the cache unchanged, and toResult applies the decoder to whatever
        // body the cache yields.
        return cache.get(url, CacheTier.SHORT, forceRefresh).toResult { body ->
            json.decodeFromString<ReviewCheckResponse>(body)
        }
    }

    // ── Submit Review ────────────────────────────────────────

    suspend fun submitReview(
        orderId: String,
        shopId: String,
        request: CreateReviewRequest,
    ): Result<CreateReviewResponse> {
        // This is the same URL that checkEligibility caches under, so a successful submit
        // drops that entry and the next eligibility check asks the server again.
        val url = "$baseUrl/orders/$orderId/review/$shopId"
        val body = json.encodeToString(CreateReviewRequest.serializer(), request)

        return when (val result = http.post(url, body)) {
            is HttpResult.Success    -> {
                // Invalidation comes before decoding, so the cached eligibility entry is dropped
                // even if the response body then fails to decode.
                cache.invalidateExact(url)
                Result.success(json.decodeFromString<CreateReviewResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error      -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Report Review ────────────────────────────────────────

    suspend fun reportReview(
        reviewId: String,
        request: ReportReviewRequest,
    ): Result<ReportReviewResponse> {
        val url = "$baseUrl/reviews/$reviewId/report"
        val body = json.encodeToString(ReportReviewRequest.serializer(), request)

        // Reporting touches no cache entry, so later eligibility checks are unaffected by it.
        return when (val result = http.post(url, body)) {
            is HttpResult.Success    -> Result.success(json.decodeFromString<ReportReviewResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error      -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
