/*
 * Wraps the PGP key and privacy settings endpoints and returns every outcome as a Kotlin Result.
 * Reads go through the cache manager at the MEDIUM tier. Writes call the HTTP client directly and
 * map each HttpResult case to either a success or an exception. After a successful write, the
 * method calls cache.invalidate with "/settings", a fragment that both cached GET URLs contain, so
 * a later read can fetch fresh data.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.PgpKeyMutationResponse
import com.m404.shared.model.PgpKeyResponse
import com.m404.shared.model.PrivacySettingsRequest
import com.m404.shared.model.PrivacySettingsResponse
import com.m404.shared.model.UpdatePgpKeyRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Settings endpoints: PGP key and privacy settings.
 *
 * V1: PGP key (GET/PUT/DELETE); V2: privacy settings (GET/PUT)
 *
 * Cache: MEDIUM tier for PGP key and privacy settings.
 */
class SettingsApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    /**
     * Decoding skips server fields the models lack, and null properties are left out of encoded
     * request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    // --- V1: PGP Key ---

    /** GET /api/v1/settings/pgp — get user's PGP key */
    suspend fun getPgpKey(forceRefresh: Boolean = false): Result<PgpKeyResponse> {
        // With forceRefresh false, the cache manager may answer from its MEDIUM-tier copy. With
        // true, it is asked to go to the network.
        val result = cache.get(
            url = "${Constants.BASE_URL}/api/v1/settings/pgp",
            tier = CacheTier.MEDIUM,
            forceRefresh = forceRefresh,
        )
        return result.toResult { json.decodeFromString<PgpKeyResponse>(it) }
    }

    /** PUT /api/v1/settings/pgp — set/update PGP key */
    suspend fun updatePgpKey(key: String): Result<PgpKeyMutationResponse> {
        // The raw key string is wrapped in a request object so the body goes out as JSON, not as
        // bare text.
        val body = json.encodeToString(UpdatePgpKeyRequest(key))
        val result = http.put("${Constants.BASE_URL}/api/v1/settings/pgp", body)
        // The when covers each HttpResult case. A body that fails to decode throws out of this
        // method instead of becoming a failure Result.
        val response = when (result) {
            is HttpResult.Success -> Result.success(json.decodeFromString<PgpKeyMutationResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // Invalidation runs only after a confirmed success, so a failed write leaves the cached
        // key in place.
        if (response.isSuccess) cache.invalidate("/settings")
        return response
    }

    /** DELETE /api/v1/settings/pgp — remove PGP key */
    suspend fun removePgpKey(): Result<PgpKeyMutationResponse> {
        val result = http.delete("${Constants.BASE_URL}/api/v1/settings/pgp")
        // NotModified has no meaning for a DELETE, but it is still reported as a failure with code
        // 304 to keep the match complete.
        val response = when (result) {
            is HttpResult.Success -> Result.success(json.decodeFromString<PgpKeyMutationResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // This clears the same fragment as an update, so removing the key also drops any cached
        // privacy response.
        if (response.isSuccess) cache.invalidate("/settings")
        return response
    }

    /** GET /api/v2/settings/privacy — get privacy settings */
    suspend fun getPrivacy(forceRefresh: Boolean = false): Result<PrivacySettingsResponse> {
        val result = cache.get(
            url = "${Constants.BASE_URL}/api/v2/settings/privacy",
            tier = CacheTier.MEDIUM,
            forceRefresh = forceRefresh,
        )
        return result.toResult { json.decodeFromString<PrivacySettingsResponse>(it) }
    }

    /** PUT /api/v2/settings/privacy — update privacy settings */
    suspend fun updatePrivacy(request: PrivacySettingsRequest): Result<PrivacySettingsResponse> {
        val body = json.encodeToString(request)
        val result = http.put("${Constants.BASE_URL}/api/v2/settings/privacy", body)
        // The decoded response is returned to the caller, but it is not written into the cache.
        val response = when (result) {
            is HttpResult.Success -> Result.success(json.decodeFromString<PrivacySettingsResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        if (response.isSuccess) cache.invalidate("/settings")
        return response
    }
}
