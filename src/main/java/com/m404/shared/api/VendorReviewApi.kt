/*
 * Wraps the vendor review endpoints over PlatformHttpClient: one call lists reviews with optional
 * filters and another posts a reply to a single review. Both calls map each HttpResult variant to
 * a Kotlin Result. Success bodies are decoded with one shared lenient Json instance, while
 * unauthorized, error and not-modified outcomes become failures.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.VendorReplyResponse
import com.m404.shared.model.VendorReviewListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class VendorReviewApi(private val http: PlatformHttpClient) {
    /**
     * ignoreUnknownKeys tolerates extra response fields, and coerceInputValues substitutes
     * property defaults for nulls or unknown enum values where defaults exist.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/reviews"

    suspend fun getReviews(rating: Int? = null, replied: String? = null, page: Int = 1): Result<VendorReviewListResponse> {
        // The page parameter always comes first and null filters are left out, so rating=5 with
        // page=2 yields ?page=2&rating=5.
        val params = buildList {
            add("page=$page")
            rating?.let { add("rating=$it") }
            replied?.let { add("replied=$it") }
        }
        val url = "$baseUrl?${params.joinToString("&")}"

        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorReviewListResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun reply(reviewId: String, reply: String): Result<VendorReplyResponse> {
        val url = "$baseUrl/$reviewId/reply"
        // The reply text is sent as a JSON object with a single "reply" key, so the encoder
        // escapes any quotes in it.
        val body = json.encodeToString(mapOf("reply" to reply))

        return when (val result = http.post(url, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorReplyResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
