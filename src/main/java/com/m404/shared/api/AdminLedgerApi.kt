/*
 * Fetches one page of admin ledger transactions: getTransactions turns its optional filters into a
 * query string, sends it through PlatformHttpClient.get, and maps each HttpResult case onto a
 * Kotlin Result, decoding a successful body into AdminLedgerResponse.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminLedgerResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json

class AdminLedgerApi(private val http: PlatformHttpClient) {

    /**
     * Unknown JSON keys are skipped, and coerceInputValues lets a null or an unknown enum value
     * fall back to the property's default instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getTransactions(
        page: Int = 1,
        currency: String? = null,
        type: String? = null,
        status: String? = null,
        search: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
    ): Result<AdminLedgerResponse> {
        // Page size is always 30, and a filter is added only when it is non-blank, so page=2,
        // currency="USD", type="" gives page=2&per_page=30&currency=USD.
        val params = mutableListOf("page=$page", "per_page=30")
        if (!currency.isNullOrBlank()) params.add("currency=$currency")
        if (!type.isNullOrBlank()) params.add("type=$type")
        if (!status.isNullOrBlank()) params.add("status=$status")
        if (!search.isNullOrBlank()) params.add("search=${urlEncode(search)}")
        if (!dateFrom.isNullOrBlank()) params.add("date_from=$dateFrom")
        if (!dateTo.isNullOrBlank()) params.add("date_to=$dateTo")
        val path = "$baseUrl/admin/ledger?${params.joinToString("&")}"
        // A 304 becomes an ApiException failure rather than a success, and a body that cannot be
        // decoded throws from decodeFromString instead of producing a failure Result.
        return when (val result = http.get(path)) {
            is HttpResult.Success -> {
                val bytes = result.body
                Result.success(json.decodeFromString<AdminLedgerResponse>(bytes))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
