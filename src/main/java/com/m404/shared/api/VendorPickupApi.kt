/*
 * Wraps the vendor pickup endpoints: it reads the pending pickups through the cache and posts
 * pickup confirmations by QR token or by short code. Reads go through CacheManager on the SHORT
 * tier, while confirmations post JSON through PlatformHttpClient and turn each HttpResult case
 * into a Result. A successful confirmation invalidates "/vendor/pickup" so that a later pending
 * read does not serve stale data.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.PendingPickupsResponse
import com.m404.shared.model.PickupConfirmCodeRequest
import com.m404.shared.model.PickupConfirmQrRequest
import com.m404.shared.model.PickupConfirmResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class VendorPickupApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager
) {

    /**
     * Unknown response fields are skipped, and coerceInputValues lets invalid values, such as a
     * null for a non-null field with a default, fall back to that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/pickup"

    /**
     * forceRefresh is passed to the cache so callers can bypass a still-valid SHORT entry, for
     * example after pull-to-refresh.
     */
    suspend fun getPendingPickups(forceRefresh: Boolean = false): Result<PendingPickupsResponse> {
        return cache
            .get("$baseUrl/pending", CacheTier.SHORT, forceRefresh)
            .toResult { json.decodeFromString<PendingPickupsResponse>(it) }
    }

    suspend fun confirmByQr(qrToken: String): Result<PickupConfirmResponse> {
        val body = json.encodeToString(
            PickupConfirmQrRequest.serializer(),
            PickupConfirmQrRequest(qrToken),
        )
        val result: Result<PickupConfirmResponse> = when (val res = http.post("$baseUrl/confirm-qr", body)) {
            is HttpResult.Success      -> Result.success(json.decodeFromString<PickupConfirmResponse>(res.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> {
                // An error body may still carry a confirmation response
                try {
                    // If the error message parses, the call is reported as a success, which also
                    // triggers the invalidation below.
                    Result.success(json.decodeFromString<PickupConfirmResponse>(res.message))
                } catch (_: Exception) {
                    // Only reached when the message is not a confirmation payload, so the HTTP
                    // code and raw message become the failure.
                    Result.failure(ApiException.fromHttpError(res.code, res.message))
                }
            }
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }
        // A failed confirmation leaves the cached pending list untouched.
        if (result.isSuccess) cache.invalidate("/vendor/pickup")
        return result
    }

    /**
     * Mirrors confirmByQr, differing only in the endpoint and the request body.
     */
    suspend fun confirmByCode(shortCode: String): Result<PickupConfirmResponse> {
        val body = json.encodeToString(
            PickupConfirmCodeRequest.serializer(),
            PickupConfirmCodeRequest(shortCode),
        )
        val result: Result<PickupConfirmResponse> = when (val res = http.post("$baseUrl/confirm-code", body)) {
            is HttpResult.Success      -> Result.success(json.decodeFromString<PickupConfirmResponse>(res.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> {
                // An error body may still carry a confirmation response
                try {
                    Result.success(json.decodeFromString<PickupConfirmResponse>(res.message))
                } catch (_: Exception) {
                    Result.failure(ApiException.fromHttpError(res.code, res.message))
                }
            }
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }
        // Same invalidation as confirmByQr, so both confirmation paths refresh the pending list.
        if (result.isSuccess) cache.invalidate("/vendor/pickup")
        return result
    }
}
