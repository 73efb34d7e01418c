/*
 * Wraps the vendor shipping-zone endpoints. Reads go through CacheManager on the long tier and are
 * decoded with a lenient Json parser. Create, update and delete call PlatformHttpClient directly
 * and map each HttpResult variant to a Result. After a successful write they call cache.invalidate
 * with the shipping-zones path fragment, so later getZones or getZone calls are not served the
 * stale cached entries.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.CreateShippingZoneRequest
import com.m404.shared.model.ShippingZoneActionResponse
import com.m404.shared.model.ShippingZoneDetailResponse
import com.m404.shared.model.ShippingZoneListResponse
import com.m404.shared.model.UpdateShippingZoneRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class VendorShippingZoneApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    /**
     * ignoreUnknownKeys skips fields the models do not declare. coerceInputValues makes nulls or
     * unknown enum values fall back to property defaults instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/shipping-zones"

    suspend fun getZones(forceRefresh: Boolean = false): Result<ShippingZoneListResponse> {
        // The cache key is the full URL. The list and each single zone are therefore cached as
        // separate entries. forceRefresh is passed through unchanged to let callers bypass the
        // cached copy.
        val cached = cache.get(baseUrl, CacheTier.LONG, forceRefresh)
        return cached.toResult { json.decodeFromString<ShippingZoneListResponse>(it) }
    }

    suspend fun getZone(zoneId: String, forceRefresh: Boolean = false): Result<ShippingZoneDetailResponse> {
        val url = "$baseUrl/$zoneId"
        // For zoneId "42" the key becomes baseUrl followed by "/42". Each zone has its own cache
        // entry.
        val cached = cache.get(url, CacheTier.LONG, forceRefresh)
        return cached.toResult { json.decodeFromString<ShippingZoneDetailResponse>(it) }
    }

    suspend fun createZone(request: CreateShippingZoneRequest): Result<ShippingZoneActionResponse> {
        val body = json.encodeToString(CreateShippingZoneRequest.serializer(), request)
        val result = when (val res = http.post(baseUrl, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ShippingZoneActionResponse>(res.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            // An error body may still carry an action response; fall back to a generic error otherwise
            is HttpResult.Error -> try {
                // The error message is treated as raw response text and parsed as an action
                // response.
                Result.success(json.decodeFromString<ShippingZoneActionResponse>(res.message))
            } catch (e: Exception) {
                // Reached when the message is not a valid action response. The HTTP code and
                // message become an ApiException.
                Result.failure(ApiException.fromHttpError(res.code, res.message))
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // Runs only on success, so a failed write leaves cached data untouched. The key is a
        // relative path fragment, not baseUrl.
        if (result.isSuccess) cache.invalidate("/vendor/shipping-zones")
        return result
    }

    suspend fun updateZone(zoneId: String, request: UpdateShippingZoneRequest): Result<ShippingZoneActionResponse> {
        val url = "$baseUrl/$zoneId"
        val body = json.encodeToString(UpdateShippingZoneRequest.serializer(), request)
        // Uses PUT on the per-zone URL and otherwise mirrors createZone's mapping.
        val result = when (val res = http.put(url, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ShippingZoneActionResponse>(res.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            // An error body may still carry an action response; fall back to a generic error otherwise
            is HttpResult.Error -> try {
                Result.success(json.decodeFromString<ShippingZoneActionResponse>(res.message))
            } catch (e: Exception) {
                Result.failure(ApiException.fromHttpError(res.code, res.message))
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        if (result.isSuccess) cache.invalidate("/vendor/shipping-zones")
        return result
    }

    suspend fun deleteZone(zoneId: String): Result<ShippingZoneActionResponse> {
        val url = "$baseUrl/$zoneId"
        // DELETE sends no body. Unlike create and update, its error branch does not try to parse
        // the message as an action response.
        val result = when (val res = http.delete(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ShippingZoneActionResponse>(res.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(res.code, res.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // A successful delete invalidates the same path fragment as create and update.
        if (result.isSuccess) cache.invalidate("/vendor/shipping-zones")
        return result
    }
}
