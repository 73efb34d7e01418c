/*
 * Builds wallet endpoint URLs from a currency code and optional paging or filter values, and turns
 * the server's JSON into typed results. Read calls go through the shared CacheManager, each with a
 * CacheTier, and a forceRefresh flag that is passed straight through. The two POST calls go
 * directly to PlatformHttpClient and map each HttpResult case to a Result. After a successful
 * POST, cached entries are invalidated with a "/wallet" fragment, which appears in every path this
 * class builds.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.DepositInfoResponse
import com.m404.shared.model.EstimateFeeRequest
import com.m404.shared.model.EstimateFeeResponse
import com.m404.shared.model.WalletDetailResponse
import com.m404.shared.model.WalletOverviewResponse
import com.m404.shared.model.WithdrawInfoResponse
import com.m404.shared.model.WithdrawRequest
import com.m404.shared.model.WithdrawResponse
import com.m404.shared.model.WithdrawalDetailResponse
import com.m404.shared.model.WithdrawalsListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Holds no mutable state of its own; cached data lives in the injected CacheManager, which may be
 * shared with other callers.
 */
class WalletApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    /**
     * Unknown fields in server responses are skipped rather than causing decoding to fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun getOverview(forceRefresh: Boolean = false): Result<WalletOverviewResponse> {
        val path = "${Constants.BASE_URL}/api/v1/wallet/overview"
        return cache.get(path, CacheTier.MEDIUM, forceRefresh).toResult {
            json.decodeFromString<WalletOverviewResponse>(it)
        }
    }

    suspend fun getDetail(
        currency: String,
        page: Int = 1,
        forceRefresh: Boolean = false,
    ): Result<WalletDetailResponse> {
        // Currency is lowercased with Locale.ROOT so the path does not depend on the device
        // locale, for example "BTC" with page 2 gives ".../wallet/btc/detail?page=2".
        val path = "${Constants.BASE_URL}/api/v1/wallet/" + currency.lowercase(Locale.ROOT) +
            "/detail?page=" + page
        // The full path, including the page, is the value handed to the cache.
        return cache.get(path, CacheTier.SHORT, forceRefresh).toResult {
            json.decodeFromString<WalletDetailResponse>(it)
        }
    }

    suspend fun getDepositInfo(
        currency: String,
        forceRefresh: Boolean = false,
    ): Result<DepositInfoResponse> {
        val path = "${Constants.BASE_URL}/api/v1/wallet/" + currency.lowercase(Locale.ROOT) + "/deposit"
        return cache.get(path, CacheTier.LONG, forceRefresh).toResult {
            json.decodeFromString<DepositInfoResponse>(it)
        }
    }

    suspend fun getWithdrawInfo(
        currency: String,
        forceRefresh: Boolean = false,
    ): Result<WithdrawInfoResponse> {
        val path = "${Constants.BASE_URL}/api/v1/wallet/" + currency.lowercase(Locale.ROOT) + "/withdraw-info"
        return cache.get(path, CacheTier.MEDIUM, forceRefresh).toResult {
            json.decodeFromString<WithdrawInfoResponse>(it)
        }
    }

    suspend fun getWithdrawalDetail(
        currency: String,
        id: String,
        forceRefresh: Boolean = false,
    ): Result<WithdrawalDetailResponse> {
        val path = "${Constants.BASE_URL}/api/v1/wallet/" + currency.lowercase(Locale.ROOT) +
            "/withdrawal/" + id
        return cache.get(path, CacheTier.SHORT, forceRefresh).toResult {
            json.decodeFromString<WithdrawalDetailResponse>(it)
        }
    }

    suspend fun getWithdrawals(
        currency: String,
        page: Int = 1,
        status: String? = null,
        forceRefresh: Boolean = false,
    ): Result<WithdrawalsListResponse> {
        // The page is always sent. Status is added only when it is neither null nor empty, so page
        // 3 with status "pending" gives "?page=3&status=pending", and page 3 with no status gives
        // "?page=3".
        val query = buildString {
            append("?page=$page")
            if (!status.isNullOrEmpty()) append("&status=$status")
        }
        val path = "${Constants.BASE_URL}/api/v1/wallet/" + currency.lowercase(Locale.ROOT) +
            "/withdrawals" + query
        return cache.get(path, CacheTier.SHORT, forceRefresh).toResult {
            json.decodeFromString<WithdrawalsListResponse>(it)
        }
    }

    suspend fun submitWithdrawal(
        currency: String,
        body: WithdrawRequest,
    ): Result<WithdrawResponse> {
        val path = "${Constants.BASE_URL}/api/v1/wallet/" + currency.lowercase(Locale.ROOT) + "/withdraw"
        val bodyJson = json.encodeToString(WithdrawRequest.serializer(), body)
        // Each HttpResult case becomes a Result. A 304 is returned as an ApiException failure. A
        // Success body that cannot be decoded throws out of this method, and the invalidation
        // below is skipped.
        val result = when (val r = http.post(path, bodyJson)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<WithdrawResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // Drop cached wallet responses once the server accepted the request
        if (result.isSuccess) {
            // This runs only after the response has been mapped, so a failed or rejected request
            // leaves cached wallet data in place.
            cache.invalidate("/wallet")
        }
        return result
    }

    suspend fun estimateFee(
        currency: String,
        amount: Double,
    ): Result<EstimateFeeResponse> {
        val path = "${Constants.BASE_URL}/api/v1/wallet/" + currency.lowercase(Locale.ROOT) + "/estimate-fee"
        val bodyJson = json.encodeToString(
            EstimateFeeRequest.serializer(),
            EstimateFeeRequest(amount),
        )
        // The mapping is the same as in submitWithdrawal, including the treatment of 304.
        val result = when (val r = http.post(path, bodyJson)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<EstimateFeeResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // A successful fee estimate also invalidates cached wallet responses, just as a withdrawal
        // does.
        if (result.isSuccess) {
            cache.invalidate("/wallet")
        }
        return result
    }
}
