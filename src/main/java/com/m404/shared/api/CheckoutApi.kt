/*
 * Wraps the checkout endpoints under one base URL and turns each PlatformHttpClient call into a
 * Kotlin Result. Every method follows the same path: it encodes a request body if there is one,
 * issues the HTTP call, and then maps the HttpResult variant. Success decodes the body with the
 * shared lenient Json. Unauthorized becomes UnauthorizedException, NotModified becomes a 304
 * ApiException, and Error becomes an ApiException built from its code and message. createOrder,
 * applyPromo, getShippingEstimate and generateAddress first try to read an Error's message as
 * their normal response type, so a structured error body can reach callers as a success.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.ApplyPromoRequest
import com.m404.shared.model.ApplyPromoResponse
import com.m404.shared.model.CheckoutInfoResponse
import com.m404.shared.model.CheckoutRequest
import com.m404.shared.model.CheckoutResponse
import com.m404.shared.model.GenerateAddressResponse
import com.m404.shared.model.PaymentInfoResponse
import com.m404.shared.model.PaymentStatusResponse
import com.m404.shared.model.RemovePromoResponse
import com.m404.shared.model.ShippingEstimateResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient

import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Checkout API for payment flow.
 *
 * Provides:
 * - Checkout info
 * - Order creation and payment
 * - Promo code operations
 * - Shipping estimation
 * - Payment status polling
 */
class CheckoutApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the models lack without failing. Other
     * defaults stay in force, so a body missing a required field still throws during decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every endpoint path is appended to this value. For example, getPaymentStatus("42") requests
     * BASE_URL/api/v1/orders/42/payment-status.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /**
     * Fetch checkout info.
     */
    suspend fun getCheckoutInfo(): Result<CheckoutInfoResponse> {
        // The Success decode sits outside any try, so a body that does not match
        // CheckoutInfoResponse throws from decodeFromString instead of returning a failure Result.
        return when (val result = http.get("$baseUrl/checkout")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(
                    CheckoutInfoResponse.serializer(),
                    result.body
                ))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Create a new order and initiate payment.
     */
    suspend fun createOrder(request: CheckoutRequest): Result<CheckoutResponse> {
        // The request is serialized with its generated serializer, and the resulting string is
        // sent as the POST body.
        val body = json.encodeToString(CheckoutRequest.serializer(), request)
        return when (val result = http.post("$baseUrl/checkout", body)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(
                    CheckoutResponse.serializer(),
                    result.body
                ))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Still try to parse error response (may contain partial data)
                try {
                    // The error's message is treated as a possible CheckoutResponse body. Any JSON
                    // with the required fields decodes and is returned as success. Callers must
                    // therefore inspect the returned CheckoutResponse, not just Result.isSuccess,
                    // to know whether an order was created.
                    val errorResponse = json.decodeFromString<CheckoutResponse>(result.message)
                    Result.success(errorResponse)
                } catch (e: Exception) {
                    // Reached when the message is not decodable JSON for CheckoutResponse, such as
                    // plain text or a body with missing fields. The raw code and message then go
                    // to fromHttpError.
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Get payment info for an order.
     */
    suspend fun getPaymentInfo(orderId: String): Result<PaymentInfoResponse> {
        // orderId is interpolated into the path as is, so it must already be safe as a single path
        // segment.
        return when (val result = http.get("$baseUrl/checkout/payment/$orderId")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(
                    PaymentInfoResponse.serializer(),
                    result.body
                ))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Apply a promo code to the cart for a specific shop.
     */
    suspend fun applyPromo(promoCode: String, shopId: String): Result<ApplyPromoResponse> {
        // Only the code and the shop id travel in the body. The shop id scopes the promo to one
        // shop's part of the cart.
        val request = ApplyPromoRequest(promoCode = promoCode, shopId = shopId)
        val body = json.encodeToString(ApplyPromoRequest.serializer(), request)
        return when (val result = http.post("$baseUrl/checkout/promo/apply", body)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(
                    ApplyPromoResponse.serializer(),
                    result.body
                ))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Parse error response for message
                try {
                    // This uses the same fallback as createOrder. A rejection body that decodes as
                    // ApplyPromoResponse is returned as success, so the response fields, not the
                    // Result, tell whether the promo was accepted.
                    val errorResponse = json.decodeFromString<ApplyPromoResponse>(result.message)
                    Result.success(errorResponse)
                } catch (e: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Remove the applied promo code from the cart.
     */
    suspend fun removePromo(): Result<RemovePromoResponse> {
        // The DELETE carries no promo code or shop id, unlike applyPromo.
        return when (val result = http.delete("$baseUrl/checkout/promo")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(
                    RemovePromoResponse.serializer(),
                    result.body
                ))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Get shipping cost estimate for the current cart.
     *
     * @param country Country code (e.g., "DE")
     * @param zoneSelections Map of zone_id -> shipping_id
     */
    suspend fun getShippingEstimate(
        country: String,
        zoneSelections: Map<String, String> = emptyMap()
    ): Result<ShippingEstimateResponse> {
        // The body is assembled by hand instead of from a model. For country "DE" with
        // {"z1":"s3"}, it becomes {"country":"DE","zone_selections":{"z1":"s3"}}.
        val requestBody = buildJsonObject {
            put("country", country)
            // With an empty map the zone_selections key is left out entirely, giving
            // {"country":"DE"} rather than an empty object.
            if (zoneSelections.isNotEmpty()) {
                put("zone_selections", buildJsonObject {
                    zoneSelections.forEach { (zoneId, shippingId) ->
                        put(zoneId, shippingId)
                    }
                })
            }
        }
        // JsonObject.toString produces the JSON text sent as the POST body.
        return when (val result = http.post("$baseUrl/checkout/shipping-estimate", requestBody.toString())) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(
                    ShippingEstimateResponse.serializer(),
                    result.body
                ))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // A decodable error body becomes a successful ShippingEstimateResponse. Anything
                // else falls through to fromHttpError.
                try {
                    val errorResponse = json.decodeFromString<ShippingEstimateResponse>(result.message)
                    Result.success(errorResponse)
                } catch (e: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Check payment status for polling.
     */
    suspend fun getPaymentStatus(orderId: String): Result<PaymentStatusResponse> {
        // Each call makes exactly one request. Repeating the request while waiting for payment is
        // left to the caller.
        return when (val result = http.get("$baseUrl/orders/$orderId/payment-status")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(
                    PaymentStatusResponse.serializer(),
                    result.body
                ))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Generate payment addresses on-demand.
     */
    suspend fun generateAddress(orderId: String): Result<GenerateAddressResponse> {
        // An empty JSON object is posted because the endpoint is driven only by the orderId in the
        // path.
        val result = http.post(
            url = "$baseUrl/orders/$orderId/generate-address",
            body = "{}"
        )

        // This branch expects a 202 to arrive as HttpResult.Error, with its body in message.
        return when (result) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(
                    GenerateAddressResponse.serializer(),
                    result.body
                ))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // 202: parse the body, or report generation in progress
                if (result.code == 202) {
                    try {
                        // A 202 whose message decodes returns whatever GenerateAddressResponse the
                        // server sent, as a success.
                        val response = json.decodeFromString(
                            GenerateAddressResponse.serializer(),
                            result.message
                        )
                        Result.success(response)
                    } catch (e: Exception) {
                        // An undecodable 202 body still yields success with retry = true, so
                        // a poller keeps waiting instead of failing.
                        Result.success(GenerateAddressResponse(retry = true))
                    }
                } else {
                    // Every error code other than 202 fails through fromHttpError.
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
