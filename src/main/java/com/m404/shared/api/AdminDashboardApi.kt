/*
 * Loads the admin dashboard through CacheManager under the MEDIUM tier instead of calling the HTTP
 * client directly, using the request URL as the cache key.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.model.AdminDashboardResponse
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class AdminDashboardApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager
) {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getDashboard(forceRefresh: Boolean = false): Result<AdminDashboardResponse> {
        val url = "$baseUrl/admin/dashboard"
        // forceRefresh is passed straight to the cache, and toResult runs the decode lambda on the
        // cached or fetched body text.
        return cache.get(url, CacheTier.MEDIUM, forceRefresh).toResult {
            json.decodeFromString(AdminDashboardResponse.serializer(), it)
        }
    }
}
