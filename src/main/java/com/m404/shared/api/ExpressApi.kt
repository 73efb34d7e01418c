/*
 * A client for the express commerce endpoints covers product listing, the express cart, checkout,
 * and order status and delivery confirmation. Reads that may be reused go through CacheManager
 * with a tier: products use SHORT and checkout info uses MEDIUM. Those results are turned into a
 * Result by toResult, using the shared decoder. Every other call goes straight to
 * PlatformHttpClient and maps each HttpResult case to a Result in the same way. The class keeps no
 * state between calls beyond the shared decoder and the base URL.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.ExpressCartAddRequest
import com.m404.shared.model.ExpressCartAddResponse
import com.m404.shared.model.ExpressCartInitRequest
import com.m404.shared.model.ExpressCartInitResponse
import com.m404.shared.model.ExpressCartSummaryResponse
import com.m404.shared.model.ExpressCheckoutInfoResponse
import com.m404.shared.model.ExpressCheckoutRequest
import com.m404.shared.model.ExpressCheckoutResponse
import com.m404.shared.model.ExpressConfirmResponse
import com.m404.shared.model.ExpressProductsResponse
import com.m404.shared.model.ExpressStatusResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Express commerce API client.
 */
class ExpressApi(private val http: PlatformHttpClient, private val cache: CacheManager) {

    /**
     * The parser ignores extra fields in a response, so they don't break decoding. A malformed
     * body or a missing required field still throws from decodeFromString inside the Success
     * branches, and that exception leaves the suspend function instead of becoming a
     * Result.failure.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Every endpoint below is this prefix plus a path, so changing the API version here moves all
     * calls at once.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getExpressProducts(
        lat: Double, lng: Double,
        page: Int = 1,
        sort: String = "popular",
        categoryId: Int? = null,
        forceRefresh: Boolean = false,
    ): Result<ExpressProductsResponse> {
        // The full URL doubles as the cache key. With lat 1.5, lng 2.0 and the defaults, it is
        // ".../express/products?lat=1.5&lng=2.0&page=1&sort=popular", so each page, sort and
        // category is cached separately.
        val path = buildString {
            append("$baseUrl/express/products?lat=$lat&lng=$lng&page=$page&sort=$sort")
            // A null category adds no parameter at all, so its key differs from that of any set
            // category.
            if (categoryId != null) append("&category_id=$categoryId")
        }
        // When forceRefresh is true it is passed to the cache, which decides whether to bypass the
        // stored entry. The lambda decodes the raw body string into the response type.
        return cache.get(path, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString(it) }
    }

    suspend fun initExpressCart(
        lat: Double, lng: Double,
        expressType: String = "delivery",
    ): Result<ExpressCartInitResponse> {
        val body = json.encodeToString(ExpressCartInitRequest(lat, lng, expressType))
        // The when is exhaustive over HttpResult. Success decodes the body and Unauthorized
        // becomes UnauthorizedException. Error becomes an ApiException built from its code and
        // message. NotModified becomes a 304 failure, because an uncached call has no stored copy
        // to fall back on.
        return when (val r = http.post("$baseUrl/express-cart/init", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun addToExpressCart(
        productId: String, quantity: Int,
        zoneId: String,
        variantId: Int? = null,
        combination: Map<String, String>? = null,
    ): Result<ExpressCartAddResponse> {
        // The optional variant and combination are handed to the request model unchanged, and how
        // nulls appear in the JSON depends on that model's serializer.
        val body = json.encodeToString(ExpressCartAddRequest(productId, quantity, zoneId, variantId, combination))
        return when (val r = http.post("$baseUrl/express-cart/add", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getExpressCartSummary(): Result<ExpressCartSummaryResponse> {
        return when (val r = http.get("$baseUrl/express-cart/summary")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun updateExpressCartItem(itemId: Int, quantity: Int): Result<ExpressCartAddResponse> {
        // The body is built by hand because the only field is an Int and needs no escaping. For
        // example, quantity 3 gives {"quantity":3}.
        val body = """{"quantity":$quantity}"""
        return when (val r = http.put("$baseUrl/express-cart/items/$itemId", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Like update and clear, removal returns the same response type as adding, so callers can
     * treat every cart change the same way.
     */
    suspend fun removeExpressCartItem(itemId: Int): Result<ExpressCartAddResponse> {
        return when (val r = http.delete("$baseUrl/express-cart/items/$itemId")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun clearExpressCart(): Result<ExpressCartAddResponse> {
        return when (val r = http.delete("$baseUrl/express-cart")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun updateExpressCartLocation(
        lat: Double, lng: Double,
        instructions: String? = null,
    ): Result<ExpressCartAddResponse> {
        val body = buildString {
            // Doubles are written with their Kotlin toString, so lat 1.5 and lng -2.25 give
            // {"lat":1.5,"lng":-2.25.
            append("""{"lat":$lat,"lng":$lng""")
            // Escape the free-text instructions so they stay a valid JSON string
            if (instructions != null) append(""","instructions":"${instructions.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")}"""")
            // The brace is closed only after the optional field. A null instructions value leaves
            // out the key rather than sending null, and Gate "B" is sent as "Gate \"B\"".
            append("}")
        }
        return when (val r = http.put("$baseUrl/express-cart/location", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getExpressCheckoutInfo(forceRefresh: Boolean = false): Result<ExpressCheckoutInfoResponse> {
        // The checkout info key is the bare URL with no query, so one cached entry serves every
        // caller until it expires or forceRefresh is set.
        return cache.get("$baseUrl/express-checkout", CacheTier.MEDIUM, forceRefresh).toResult {
            json.decodeFromString(it)
        }
    }

    suspend fun createExpressOrder(
        currency: String,
        paymentMethod: String,
        deliveryInstructions: String? = null,
        notes: String? = null,
        useReferralDiscount: Boolean = false,
        useWalletBalance: Boolean = false,
    ): Result<ExpressCheckoutResponse> {
        val body = json.encodeToString(
            ExpressCheckoutRequest(currency, paymentMethod, deliveryInstructions, notes, useReferralDiscount, useWalletBalance)
        )
        // This is the only call in the class that passes a third argument to http.post, and its
        // meaning is defined by PlatformHttpClient.
        return when (val r = http.post("$baseUrl/express-checkout", body, true)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getExpressStatus(orderId: String): Result<ExpressStatusResponse> {
        // The orderId goes into the path unchanged, so its characters become part of the URL as
        // given.
        return when (val r = http.get("$baseUrl/orders/$orderId/express-status")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun confirmExpressDelivery(orderId: String): Result<ExpressConfirmResponse> {
        // The request body is the literal empty JSON object, so no request model is serialized.
        val r = http.post("$baseUrl/orders/$orderId/confirm-express-delivery", "{}")
        return when (r) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
