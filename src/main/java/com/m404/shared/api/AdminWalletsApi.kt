/*
 * Wraps three admin wallet GET endpoints on the shared PlatformHttpClient and turns each
 * HttpResult into a Kotlin Result. A Success body is decoded with the lenient Json instance,
 * Unauthorized becomes UnauthorizedException, Error goes through ApiException.fromHttpError, and
 * NotModified becomes a 304 ApiException. The calls share no mutable state and can run in any
 * order.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminWalletOverviewResponse
import com.m404.shared.model.DaemonHealthDto
import com.m404.shared.model.LedgerAuditResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Admin wallet operations API client.
 */
class AdminWalletsApi(
    private val http: PlatformHttpClient,
) {
    /**
     * ignoreUnknownKeys skips server fields the DTOs lack. coerceInputValues substitutes property
     * defaults for nulls or unknown enum values where a default exists.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    /**
     * Built once from Constants.BASE_URL, and every endpoint path is appended to it.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /** GET /api/v1/admin/wallets */
    suspend fun getOverview(): Result<AdminWalletOverviewResponse> {
        // A 304 is returned as a failure because this client keeps no cached copy to fall back on.
        return when (val r = http.get("$baseUrl/admin/wallets")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminWalletOverviewResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(
                ApiException(304, "Not modified")
            )
        }
    }

    /** GET /api/v1/admin/wallets/health */
    suspend fun getHealth(): Result<Map<String, DaemonHealthDto>> {
        // The body must be a JSON object keyed by strings, and an empty object decodes to an empty
        // map.
        return when (val r = http.get("$baseUrl/admin/wallets/health")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(
                    kotlinx.serialization.builtins.MapSerializer(
                        String.serializer(), DaemonHealthDto.serializer()
                    ),
                    r.body
                )
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(
                ApiException(304, "Not modified")
            )
        }
    }

    /** GET /api/v1/admin/wallets/audit */
    suspend fun getAudit(currency: String? = null): Result<LedgerAuditResponse> {
        // A null, "" or "  " currency adds no query, while "BTC" yields "?currency=BTC".
        val query = currency?.takeIf { it.isNotBlank() }?.let { "?currency=$it" }.orEmpty()
        return when (val r = http.get("$baseUrl/admin/wallets/audit$query")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(LedgerAuditResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(
                ApiException(304, "Not modified")
            )
        }
    }

}
