/*
 * Fetches an order's pickup payment status through the shared cache rather than calling the HTTP
 * client directly, then decodes the cached body into a PickupPaymentStatusResponse.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.model.PickupPaymentStatusResponse
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class PickupClientApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    /**
     * Unknown response fields are skipped, and coerceInputValues lets nulls or unknown enum values
     * for non-nullable fields fall back to their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    suspend fun getPickupStatus(orderId: String, forceRefresh: Boolean = false): Result<PickupPaymentStatusResponse> =
        cache.get("${Constants.BASE_URL}/api/v1/express-checkout/payment/$orderId", CacheTier.SHORT, forceRefresh)
            .toResult { body -> json.decodeFromString<PickupPaymentStatusResponse>(body) }
}
