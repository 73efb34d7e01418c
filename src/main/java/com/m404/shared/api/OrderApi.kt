/*
 * Wraps the backend's order endpoints. The two reads go through the cache manager, and the four
 * state-changing calls post directly through the platform HTTP client. Reads build a URL, fetch it
 * from the cache on the short tier, and let toResult decode the body into a response model. Writes
 * map each HttpResult variant to a Result, and a successful write then calls invalidate with
 * "/orders" on the shared cache manager.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.CancelExpressResponse
import com.m404.shared.model.ConfirmDeliveryResponse
import com.m404.shared.model.ConfirmExpressResponse
import com.m404.shared.model.MarkReceivedResponse
import com.m404.shared.model.OrderDetailResponse
import com.m404.shared.model.OrderListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class OrderApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the models lack without failing.
     * coerceInputValues makes a null or unknown enum value fall back to the property's default
     * where the property is non-nullable and has one.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Every endpoint below is built from this prefix, with ids placed into the path as given.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getOrders(
        status: String? = null,
        page: Int = 1,
        perPage: Int = 10,
        showOldCancelled: Boolean = false,
        forceRefresh: Boolean = false
    ): Result<OrderListResponse> {
        // Parameters are appended in a fixed order, so the same arguments always give the same
        // URL. For status "shipped", page 2 and the other defaults, the URL ends in
        // orders?page=2&per_page=10&status=shipped.
        val params = mutableListOf("page=$page", "per_page=$perPage")
        status?.let { params.add("status=$it") }
        // The flag is sent only when true, as show_old_cancelled=1; false omits it rather than
        // sending 0.
        if (showOldCancelled) params.add("show_old_cancelled=1")
        val url = "$baseUrl/orders?${params.joinToString("&")}"
        // The full URL, query included, is passed to cache.get, so each page and filter
        // combination is looked up separately; forceRefresh is passed through unchanged.
        val result = cache.get(url, CacheTier.SHORT, forceRefresh)
        return result.toResult { body ->
            json.decodeFromString<OrderListResponse>(body)
        }
    }

    suspend fun getOrder(
        orderId: String,
        forceRefresh: Boolean = false
    ): Result<OrderDetailResponse> {
        val url = "$baseUrl/orders/$orderId"
        val result = cache.get(url, CacheTier.SHORT, forceRefresh)
        return result.toResult { body ->
            json.decodeFromString<OrderDetailResponse>(body)
        }
    }

    suspend fun confirmDelivery(
        orderId: String
    ): Result<ConfirmDeliveryResponse> {
        val url = "$baseUrl/orders/$orderId/confirm-delivery"
        // The action is carried by the path alone; the body is an empty JSON object.
        val result = http.post(url, body = "{}")
        val outcome = when (result) {
            is HttpResult.Success -> {
                // Only the Error branch catches, so a 2xx body that fails to parse as the model
                // throws out of this method instead of becoming a failure Result.
                Result.success(json.decodeFromString<ConfirmDeliveryResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
            is HttpResult.Error -> {
                // An error status may still carry a typed response body
                try {
                    // The error text is tried as a ConfirmDeliveryResponse first. If it parses,
                    // the call reports success despite the error status, so only the model's own
                    // fields distinguish the outcome.
                    val errorBody = json.decodeFromString<ConfirmDeliveryResponse>(result.message)
                    Result.success(errorBody)
                } catch (_: Exception) {
                    // Only text that does not parse as the response is turned into an ApiException
                    // carrying the HTTP code and message.
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
        }
        // Invalidation also runs for a parsed error body, since that counts as success here; any
        // failure leaves the cache untouched.
        if (outcome.isSuccess) cache.invalidate("/orders")
        return outcome
    }

    suspend fun confirmExpressDelivery(
        orderId: String
    ): Result<ConfirmExpressResponse> {
        // Unlike the other writes, this posts under escrows, yet it still invalidates the
        // "/orders" entries afterwards.
        val url = "$baseUrl/escrows/$orderId/confirm-express"
        val result = http.post(url, body = "{}")
        val outcome = when (result) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<ConfirmExpressResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
            is HttpResult.Error -> {
                // An error status may still carry a typed response body
                try {
                    val errorBody = json.decodeFromString<ConfirmExpressResponse>(result.message)
                    Result.success(errorBody)
                } catch (_: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
        }
        if (outcome.isSuccess) cache.invalidate("/orders")
        return outcome
    }

    suspend fun cancelExpress(
        orderId: String
    ): Result<CancelExpressResponse> {
        val url = "$baseUrl/orders/$orderId/cancel-express"
        val result = http.post(url, body = "{}")
        val outcome = when (result) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<CancelExpressResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
            is HttpResult.Error -> {
                // An error status may still carry a typed response body
                try {
                    val errorBody = json.decodeFromString<CancelExpressResponse>(result.message)
                    Result.success(errorBody)
                } catch (_: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
        }
        if (outcome.isSuccess) cache.invalidate("/orders")
        return outcome
    }

    suspend fun markReceived(
        orderId: String
    ): Result<MarkReceivedResponse> {
        val url = "$baseUrl/orders/$orderId/received"
        val result = http.post(url, body = "{}")
        val outcome = when (result) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<MarkReceivedResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
            is HttpResult.Error -> {
                // An error status may still carry a typed response body
                try {
                    val errorBody = json.decodeFromString<MarkReceivedResponse>(result.message)
                    Result.success(errorBody)
                } catch (_: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
        }
        // As with the other writes, marking an order received invalidates cached order reads on a
        // 2xx body or a parseable error body, and on nothing else.
        if (outcome.isSuccess) cache.invalidate("/orders")
        return outcome
    }
}
