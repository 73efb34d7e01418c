/*
 * Wraps the cart endpoints of the backend API and returns each outcome as a Kotlin Result. The two
 * reads go through CacheManager with CacheTier.NONE and decode the body with toResult. The four
 * mutations call PlatformHttpClient directly and map every HttpResult variant to success or a
 * typed exception. Only after a successful mutation do they call cache.invalidate("/cart"), so a
 * failed call leaves cart entries in the cache untouched.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AddToCartRequest
import com.m404.shared.model.AddToCartResponse
import com.m404.shared.model.CartActionResponse
import com.m404.shared.model.CartResponse
import com.m404.shared.model.CartSummaryResponse
import com.m404.shared.model.UpdateCartItemRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient

import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class CartApi(http: PlatformHttpClient, cache: CacheManager) {
    private val http = http
    private val cache = cache
    /**
     * ignoreUnknownKeys lets the server add response fields that the models lack without decoding
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every URL starts from this prefix; for example, the cart URL is Constants.BASE_URL followed
     * by "/api/v1/cart".
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getCart(): Result<CartResponse> {
        val key = "$baseUrl/cart"
        // The full URL serves as the cache key, and toResult applies the decode lambda to the
        // returned body.
        return cache.get(key, CacheTier.NONE).toResult { body ->
            json.decodeFromString(CartResponse.serializer(), body)
        }
    }

    suspend fun getCartSummary(): Result<CartSummaryResponse> {
        val key = "$baseUrl/cart/summary"
        return cache.get(key, CacheTier.NONE).toResult { body ->
            json.decodeFromString(CartSummaryResponse.serializer(), body)
        }
    }

    suspend fun addToCart(request: AddToCartRequest): Result<AddToCartResponse> {
        val url = "$baseUrl/cart/add"
        val body = json.encodeToString(AddToCartRequest.serializer(), request)
        // A 304 is reported as an ApiException with code 304. A Success body that fails to decode
        // throws out of this method rather than becoming a failure Result.
        val result = when (val response = http.post(url, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AddToCartResponse.serializer(), response.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // Invalidate cart cache on mutation
        if (result.isSuccess) {
            // The invalidation runs only when the mutation succeeded, so a later getCart or
            // getCartSummary does not receive the pre-mutation cart from the cache.
            cache.invalidate("/cart")
        }
        return result
    }

    suspend fun updateCartItem(itemId: Int, quantity: Int): Result<CartActionResponse> {
        // The item id goes in the path; itemId 7 gives ".../api/v1/cart/items/7", and only the new
        // quantity is sent in the PUT body.
        val url = "$baseUrl/cart/items/$itemId"
        val body = json.encodeToString(UpdateCartItemRequest.serializer(), UpdateCartItemRequest(quantity))
        val result = when (val response = http.put(url, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(CartActionResponse.serializer(), response.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        if (result.isSuccess) {
            cache.invalidate("/cart")
        }
        return result
    }

    suspend fun removeCartItem(itemId: Int): Result<CartActionResponse> {
        // This is the same URL that updateCartItem uses, sent as a DELETE with no request body.
        val url = "$baseUrl/cart/items/$itemId"
        val result = when (val response = http.delete(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(CartActionResponse.serializer(), response.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        if (result.isSuccess) {
            cache.invalidate("/cart")
        }
        return result
    }

    suspend fun clearCart(): Result<CartActionResponse> {
        // Clearing sends a DELETE to the same URL that getCart reads from.
        val url = "$baseUrl/cart"
        val result = when (val response = http.delete(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(CartActionResponse.serializer(), response.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        if (result.isSuccess) {
            cache.invalidate("/cart")
        }
        return result
    }
}
