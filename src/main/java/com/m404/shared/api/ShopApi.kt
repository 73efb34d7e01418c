/*
 * Builds request URLs for the shop list, a single shop and that shop's reviews, and reads each one
 * through the CacheManager on the LONG tier, using the full URL as the cache key. The cached body
 * becomes a Result through toResult, which decodes it with the shared lenient Json instance.
 * forceRefresh is passed straight to the cache.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.model.ShopDetailResponse
import com.m404.shared.model.ShopListResponse
import com.m404.shared.model.ShopReviewsResponse
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import java.net.URLEncoder
import kotlinx.serialization.json.Json

/**
 * Shops API client — list, detail, reviews.
 */
class ShopApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    /**
     * Unknown response fields are skipped, and coerceInputValues lets a field with a default fall
     * back to that default on unsuitable input, so extra server fields don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    companion object {
        private const val BASE_URL = "${Constants.BASE_URL}/api/v1"
    }

    suspend fun getShops(
        page: Int = 1,
        search: String? = null,
        forceRefresh: Boolean = false,
    ): Result<ShopListResponse> {
        val params = mutableListOf("page=$page")
        // The search text is form-encoded so that spaces and reserved characters cannot break the
        // query. For example, page 2 with "red shoes" gives "shops?page=2&q=red+shoes". A null
        // search leaves q out entirely.
        if (search != null) params.add("q=${URLEncoder.encode(search, "UTF-8")}")
        val url = "$BASE_URL/shops?${params.joinToString("&")}"

        val cached = cache.get(url, CacheTier.LONG, forceRefresh)
        return cached.toResult { json.decodeFromString<ShopListResponse>(it) }
    }

    suspend fun getShop(
        slug: String,
        page: Int = 1,
        forceRefresh: Boolean = false,
    ): Result<ShopDetailResponse> {
        val url = "$BASE_URL/shops/$slug?page=$page"
        val cached = cache.get(url, CacheTier.LONG, forceRefresh)
        return cached.toResult { json.decodeFromString<ShopDetailResponse>(it) }
    }

    suspend fun getShopReviews(
        slug: String,
        page: Int = 1,
        forceRefresh: Boolean = false,
    ): Result<ShopReviewsResponse> {
        val url = "$BASE_URL/shops/$slug/reviews?page=$page"
        val cached = cache.get(url, CacheTier.LONG, forceRefresh)
        return cached.toResult { json.decodeFromString<ShopReviewsResponse>(it) }
    }
}
