/*
 * Fetches the vendor's payment methods through the cache manager on the medium tier. The stored or
 * fetched body is decoded leniently into a response, which is returned as a Result.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.model.VendorPaymentMethodsResponse
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class VendorPaymentMethodsApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    suspend fun getPaymentMethods(
        forceRefresh: Boolean = false,
    ): Result<VendorPaymentMethodsResponse> {
        val url = "${Constants.BASE_URL}/api/v1/vendor/payment-methods"
        // The URL has no parameters, so every call passes the same URL to the cache; forceRefresh
        // is forwarded unchanged.
        return cache.get(url, CacheTier.MEDIUM, forceRefresh).toResult { json.decodeFromString(it) }
    }
}
