/*
 * Wraps the vendor promo-code endpoints and turns each response into a Kotlin Result. The two
 * reads go through CacheManager at the MEDIUM tier, keyed by the full request URL, and decode the
 * cached or fetched body with the shared Json instance. The three writes call PlatformHttpClient
 * directly and map each HttpResult case to success or a typed failure. After any successful write,
 * cache entries under the promo-code path are invalidated so that later reads fetch fresh data.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.VendorPromoActionResponse
import com.m404.shared.model.VendorPromoDetailResponse
import com.m404.shared.model.VendorPromoListResponse
import com.m404.shared.model.VendorPromoStoreRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/**
 * Vendor Promo Codes API — CRUD over /api/v1/vendor/promo-codes.
 */
class VendorPromoApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    /**
     * Response fields not in the models are ignored, and with coerceInputValues a null or unknown
     * enum value for a property that has a default decodes to that default. With encodeDefaults,
     * request fields left at their defaults are still sent.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/promo-codes"

    suspend fun getPromoCodes(
        active: String? = null,
        page: Int = 1,
        forceRefresh: Boolean = false,
    ): Result<VendorPromoListResponse> {
        // The page is always sent and active only when given, so active="true", page=2 builds
        // "?page=2&active=true", while the defaults build "?page=1".
        val params = mutableListOf("page=$page")
        if (active != null) params.add("active=$active")
        val url = "$baseUrl?${params.joinToString("&")}"
        // The cache key is the whole URL, so each page and filter combination is cached
        // separately, and forceRefresh skips the cached copy.
        return cache.get(url, CacheTier.MEDIUM, forceRefresh).toResult { body ->
            json.decodeFromString(VendorPromoListResponse.serializer(), body)
        }
    }

    suspend fun getPromoCode(promoId: String, forceRefresh: Boolean = false): Result<VendorPromoDetailResponse> {
        val url = "$baseUrl/$promoId"
        return cache.get(url, CacheTier.MEDIUM, forceRefresh).toResult { body ->
            json.decodeFromString(VendorPromoDetailResponse.serializer(), body)
        }
    }

    suspend fun createPromoCode(request: VendorPromoStoreRequest): Result<VendorPromoActionResponse> {
        val body = json.encodeToString(VendorPromoStoreRequest.serializer(), request)
        val result = when (val r = http.post(baseUrl, body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorPromoActionResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            // Error bodies may still carry an action response; otherwise map the HTTP error
            is HttpResult.Error -> try {
                // A non-2xx response whose message decodes as an action response is returned as a
                // success, which also triggers cache invalidation below. If it does not decode,
                // the error is mapped from the status code instead.
                Result.success(json.decodeFromString(VendorPromoActionResponse.serializer(), r.message))
            } catch (e: Exception) {
                Result.failure(ApiException.fromHttpError(r.code, r.message))
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // The invalidation key is a path fragment that appears in every list and detail URL built
        // from baseUrl, not one specific URL.
        if (result.isSuccess) cache.invalidate("/vendor/promo-codes")
        return result
    }

    suspend fun updatePromoCode(promoId: String, request: VendorPromoStoreRequest): Result<VendorPromoActionResponse> {
        val url = "$baseUrl/$promoId"
        val body = json.encodeToString(VendorPromoStoreRequest.serializer(), request)
        // PUT to the item URL; apart from the verb and URL, the handling matches createPromoCode.
        val result = when (val r = http.put(url, body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorPromoActionResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            // Error bodies may still carry an action response; otherwise map the HTTP error
            is HttpResult.Error -> try {
                Result.success(json.decodeFromString(VendorPromoActionResponse.serializer(), r.message))
            } catch (e: Exception) {
                Result.failure(ApiException.fromHttpError(r.code, r.message))
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        if (result.isSuccess) cache.invalidate("/vendor/promo-codes")
        return result
    }

    suspend fun deletePromoCode(promoId: String): Result<VendorPromoActionResponse> {
        val url = "$baseUrl/$promoId"
        // Unlike create and update, an Error result here is not parsed as an action response and
        // always becomes a failure.
        val result = when (val r = http.delete(url)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorPromoActionResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        if (result.isSuccess) cache.invalidate("/vendor/promo-codes")
        return result
    }
}
