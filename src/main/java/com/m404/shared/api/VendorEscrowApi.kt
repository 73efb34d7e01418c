/*
 * Fetches the vendor's escrow list through CacheManager on the SHORT tier instead of calling the
 * HTTP client directly. The full query URL serves as the cache key. toResult turns the cached text
 * into a decoded VendorEscrowListResponse.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.model.VendorEscrowListResponse
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/**
 * Vendor escrow tracker API.
 */
class VendorEscrowApi(private val http: PlatformHttpClient, private val cache: CacheManager) {

    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/escrows"

    /**
     * Fetch vendor escrows through the short-lived cache tier.
     */
    suspend fun getEscrows(
        status: String? = null,
        page: Int = 1,
        forceRefresh: Boolean = false,
    ): Result<VendorEscrowListResponse> {
        val params = mutableListOf("page=$page")
        status?.let { params.add("status=$it") }
        val url = "$baseUrl?${params.joinToString("&")}"
        // The key includes the query string, so each status and page pair is cached separately.
        // forceRefresh is passed through unchanged.
        return cache.get(url, CacheTier.SHORT, forceRefresh).toResult {
            json.decodeFromString<VendorEscrowListResponse>(it)
        }
    }
}
