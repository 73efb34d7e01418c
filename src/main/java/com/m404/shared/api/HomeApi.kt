/*
 * Loads the home screen payload through the shared CacheManager under its long tier. The cached or
 * fetched text is then decoded into HomeResponse.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.model.HomeResponse
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class HomeApi(private val http: PlatformHttpClient, private val cache: CacheManager) {

    private val json = Json {
        ignoreUnknownKeys = true
        // Null for a non-nullable property with a default, or an unknown enum value, falls back to
        // the declared default instead of failing decoding.
        coerceInputValues = true
    }

    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getHome(forceRefresh: Boolean = false): Result<HomeResponse> {
        return cache.get(
            "$baseUrl/home",
            CacheTier.LONG,
            forceRefresh
        ).toResult { json.decodeFromString<HomeResponse>(it) }
    }
}
