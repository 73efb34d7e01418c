/*
 * Wraps the server's v1 catalogue, search, cart and express-delivery endpoints, building each URL
 * and turning the JSON reply into a typed Result. Product, category, search, trending and cart
 * reads go through ApiCacheManager.get with a CacheTier picked per endpoint, and toResult decodes
 * them with the shared Json instance. Cart changes and the express check call TorAwareHttpClient
 * directly and map each HttpResult case to a success or a specific exception. After any successful
 * cart change, the cache is told to invalidate "/cart", which ties the three cart mutations to
 * later getCart calls.
 */
package com.m404.app.data.api

import android.util.Log
import com.m404.app.cache.ApiCacheManager
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AddToCartRequest
import com.m404.shared.model.AddToCartResponse
import com.m404.shared.model.CartActionResponse
import com.m404.shared.model.CartResponse
import com.m404.shared.model.CategoriesResponse
import com.m404.shared.model.ExpressCheckRequest
import com.m404.shared.model.ExpressCheckResponse
import com.m404.shared.model.ProductDetailResponse
import com.m404.shared.model.ProductFilterParams
import com.m404.shared.model.ProductListResponse
import com.m404.shared.model.SearchSuggestionsResponse
import com.m404.shared.model.SearchTrendingResponse
import com.m404.shared.model.UpdateCartItemRequest
import com.m404.shared.network.HttpResult
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.net.URLEncoder

/** Products API — catalogue and search reads go through the cache, cart and express calls hit the network. */
class ProductApi(
    private val http: TorAwareHttpClient,
    private val cache: ApiCacheManager
) {
    /**
     * ignoreUnknownKeys lets the server add new fields without breaking decoding, but a missing
     * required field still throws during decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every URL in this class is built from this root, so changing it moves all endpoints at once.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getProducts(
        filters: ProductFilterParams = ProductFilterParams(),
        forceRefresh: Boolean = false
    ): Result<ProductListResponse> {
        // Keys and values are joined exactly as given, with no URL encoding, so filter values must
        // already be query-safe. An empty filter map still leaves a trailing "?".
        val params = filters.toQueryParams().entries.joinToString("&") { "${it.key}=${it.value}" }
        val url = "$baseUrl/products?$params"
        // The whole URL, query string included, is handed to the cache, so each filter combination
        // is requested as a different URL.
        return cache.get(url, CacheTier.MEDIUM, forceRefresh)
            .toResult { json.decodeFromString<ProductListResponse>(it) }
    }

    suspend fun getProduct(slug: String, forceRefresh: Boolean = false): Result<ProductDetailResponse> {
        // The slug is put into the path unencoded.
        val url = "$baseUrl/products/$slug"
        return cache.get(url, CacheTier.MEDIUM, forceRefresh)
            .toResult { json.decodeFromString<ProductDetailResponse>(it) }
    }

    suspend fun getCategories(forceRefresh: Boolean = false): Result<CategoriesResponse> {
        val url = "$baseUrl/categories"
        // Categories use the STATIC tier, while product lists use MEDIUM and search calls use
        // SHORT.
        return cache.get(url, CacheTier.STATIC, forceRefresh)
            .toResult { json.decodeFromString<CategoriesResponse>(it) }
    }

    suspend fun getCategoryProducts(
        slug: String,
        filters: ProductFilterParams = ProductFilterParams(),
        forceRefresh: Boolean = false
    ): Result<ProductListResponse> {
        val params = filters.toQueryParams().entries.joinToString("&") { "${it.key}=${it.value}" }
        // Builds the query the same way as getProducts, but scoped under the category slug.
        val url = "$baseUrl/categories/$slug/products?$params"
        return cache.get(url, CacheTier.MEDIUM, forceRefresh)
            .toResult { json.decodeFromString<ProductListResponse>(it) }
    }

    suspend fun search(
        query: String,
        filters: ProductFilterParams = ProductFilterParams(),
        forceRefresh: Boolean = false
    ): Result<ProductListResponse> {
        // Map plus puts q last and replaces any q already in the filters. Each value is
        // form-encoded, so a query of "red shoes" becomes q=red+shoes.
        val params = (filters.toQueryParams() + mapOf("q" to query))
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val url = "$baseUrl/search?$params"
        return cache.get(url, CacheTier.SHORT, forceRefresh)
            .toResult { json.decodeFromString<ProductListResponse>(it) }
    }

    suspend fun getSearchSuggestions(query: String, forceRefresh: Boolean = false): Result<SearchSuggestionsResponse> {
        // Only the query is encoded here, because it is the sole parameter.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "$baseUrl/search/suggestions?q=$encoded"
        return cache.get(url, CacheTier.SHORT, forceRefresh)
            .toResult { json.decodeFromString<SearchSuggestionsResponse>(it) }
    }

    suspend fun getSearchTrending(forceRefresh: Boolean = false): Result<SearchTrendingResponse> {
        val url = "$baseUrl/search/trending"
        // Trending is not tied to user input, so it uses the MEDIUM tier rather than SHORT like
        // the other search calls.
        return cache.get(url, CacheTier.MEDIUM, forceRefresh)
            .toResult { json.decodeFromString<SearchTrendingResponse>(it) }
    }

    /** Cart uses CacheTier.NONE. */
    suspend fun getCart(forceRefresh: Boolean = false): Result<CartResponse> {
        val url = "$baseUrl/cart"
        // The cart read still goes through cache.get, which also makes it the reader affected by
        // the "/cart" invalidation in the mutation methods.
        return cache.get(url, CacheTier.NONE, forceRefresh)
            .toResult { json.decodeFromString<CartResponse>(it) }
    }

    suspend fun addToCart(request: AddToCartRequest): Result<AddToCartResponse> {
        val url = "$baseUrl/cart/add"
        // 401 maps to UnauthorizedException and other errors go through ApiException.fromHttpError
        // with the code and message. 304 counts as a failure, because a body is needed. A decode
        // error in the Success branch is not caught here and reaches the caller as an exception.
        return when (val result = http.post(url, json.encodeToString(request))) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AddToCartResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }.also { 
            // If successful, invalidate the cart cache
            if (it.isSuccess) {
                // Invalidation runs only on success, so a failed add leaves cached data untouched.
                cache.invalidate("/cart")
            }
        }
    }

    suspend fun updateCartItem(itemId: Int, quantity: Int): Result<CartActionResponse> {
        val url = "$baseUrl/cart/items/$itemId"
        // The item id goes in the path and only the new quantity goes in the body.
        val body = json.encodeToString(UpdateCartItemRequest(quantity))
        return when (val result = http.put(url, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<CartActionResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }.also { if (it.isSuccess) cache.invalidate("/cart") }
    }

    suspend fun removeCartItem(itemId: Int): Result<CartActionResponse> {
        val url = "$baseUrl/cart/items/$itemId"
        // DELETE sends no body. The result mapping and cart invalidation match updateCartItem.
        return when (val result = http.delete(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<CartActionResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }.also { if (it.isSuccess) cache.invalidate("/cart") }
    }

    // ── Express Delivery ──

    /**
     * Check Express Delivery eligibility for the given coordinates.
     * POST /api/v1/express/check — never cached, always hits network.
     */
    suspend fun checkExpressEligibility(lat: Double, lng: Double): Result<ExpressCheckResponse> {
        val url = "$baseUrl/express/check"
        val bodyStr = json.encodeToString(ExpressCheckRequest(lat = lat, lng = lng))
        // The debug log includes the request body, so the coordinates appear in logcat.
        Log.d(TAG, "checkExpressEligibility() — POST $url — body: $bodyStr")

        return when (val result = http.post(url, bodyStr)) {
            is HttpResult.Success -> {
                // Only the first 500 characters are logged, which keeps large replies from
                // flooding the log.
                Log.d(TAG, "checkExpressEligibility() — HTTP 200 — body: ${result.body.take(500)}")
                // Unlike the cart calls, decoding is wrapped here, so a malformed body becomes
                // Result.failure with the parse exception instead of a thrown error.
                try {
                    val parsed = json.decodeFromString<ExpressCheckResponse>(result.body)
                    Log.d(TAG, "checkExpressEligibility() — parsed OK — ${parsed.eligibleProducts.size} products")
                    Result.success(parsed)
                } catch (e: Exception) {
                    Log.e(TAG, "checkExpressEligibility() — JSON PARSE ERROR: ${e.message}", e)
                    Result.failure(e)
                }
            }
            is HttpResult.Unauthorized -> {
                Log.e(TAG, "checkExpressEligibility() — HTTP 401 Unauthorized")
                Result.failure(UnauthorizedException())
            }
            is HttpResult.Error -> {
                Log.e(TAG, "checkExpressEligibility() — HTTP ${result.code}: ${result.message}")
                Result.failure(ApiException.fromHttpError(result.code, result.message))
            }
            is HttpResult.NotModified -> {
                Log.d(TAG, "checkExpressEligibility() — HTTP 304 Not Modified")
                // A 304 carries no usable body for this POST, so it is reported as an ApiException
                // with code 304.
                Result.failure(ApiException(304, "Not modified"))
            }
        }
    }

    companion object {
        /**
         * Only checkExpressEligibility logs with this tag.
         */
        private const val TAG = "EXPRESS_ProductApi"
    }
}
