/*
 * Wraps the vendor order endpoints. Reads go through the cache manager on the short tier and are
 * decoded with a lenient Json instance. The two write calls send a flat JSON body by PUT straight
 * over the HTTP client and map the four HttpResult cases to a Result. An error whose body still
 * decodes as an action response counts as success. After any success they invalidate
 * "/vendor/orders" in the cache so that later reads can fetch again.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.VendorOrderActionResponse
import com.m404.shared.model.VendorOrderDetailResponse
import com.m404.shared.model.VendorOrderListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class VendorOrderApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    /**
     * Unknown response fields are skipped. With coerceInputValues, a null or unknown enum value
     * for a non-null field that has a default falls back to that default instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/orders"

    suspend fun getOrders(
        status: String? = null,
        page: Int = 1,
        forceRefresh: Boolean = false,
    ): Result<VendorOrderListResponse> {
        // Page always comes first and status is added only when given. For example, page 2 with
        // status "shipped" gives ?page=2&status=shipped, while the defaults give ?page=1. The
        // whole URL is handed to the cache, so each page and status pair is looked up separately.
        val params = buildList {
            add("page=$page")
            if (status != null) add("status=$status")
        }
        val url = "$baseUrl?${params.joinToString("&")}"
        return cache.get(url, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString(it) }
    }

    suspend fun getOrder(
        orderId: String,
        forceRefresh: Boolean = false,
    ): Result<VendorOrderDetailResponse> {
        val url = "$baseUrl/$orderId"
        return cache.get(url, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString(it) }
    }

    suspend fun updateItemStatus(
        orderId: String,
        itemId: Int,
        status: String,
    ): Result<VendorOrderActionResponse> {
        val url = "$baseUrl/$orderId/status"
        // The item id is turned into a string so the map is Map<String, String>, which serializes
        // as a flat JSON object without a custom serializer.
        val body = json.encodeToString(
            mapOf(
                "item_id" to itemId.toString(),
                "status" to status,
            )
        )
        return when (val result = http.put(url, body)) {
            is HttpResult.Success -> {
                val response: VendorOrderActionResponse = json.decodeFromString(result.body)
                Result.success(response)
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Error bodies may still carry an action response
                try {
                    // The error's message text is parsed as the body. If decoding throws, the
                    // result falls through to an ApiException built from the status code and that
                    // same message.
                    val errorResponse: VendorOrderActionResponse = json.decodeFromString(result.message)
                    Result.success(errorResponse)
                } catch (e: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }.also { if (it.isSuccess) cache.invalidate("/vendor/orders") }
    }

    suspend fun addTracking(
        orderId: String,
        itemId: Int,
        trackingNumber: String,
        carrier: String,
        password: String,
    ): Result<VendorOrderActionResponse> {
        val url = "$baseUrl/$orderId/tracking"
        val body = json.encodeToString(
            mapOf(
                "item_id" to itemId.toString(),
                "tracking_number" to trackingNumber,
                "tracking_carrier" to carrier,
                "password" to password,
            )
        )
        // The result mapping and cache invalidation match updateItemStatus. The body carries the
        // password alongside the tracking number and carrier.
        return when (val result = http.put(url, body)) {
            is HttpResult.Success -> {
                val response: VendorOrderActionResponse = json.decodeFromString(result.body)
                Result.success(response)
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Error bodies may still carry an action response
                try {
                    val errorResponse: VendorOrderActionResponse = json.decodeFromString(result.message)
                    Result.success(errorResponse)
                } catch (e: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }.also { if (it.isSuccess) cache.invalidate("/vendor/orders") }
    }
}
