/*
 * Builds query URLs for a vendor's accounting summary, ledger pages and export under the
 * vendor/accounting base path. The summary and the ledger are read through CacheManager, keyed by
 * the exact URL, with the summary on the MEDIUM tier and the ledger on the SHORT tier. Each is
 * then decoded into a Result through toResult, using a lenient Json instance. The export call only
 * returns a URL and makes no request and no cache lookup.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.model.LedgerResponse
import com.m404.shared.model.VendorAccountingResponse
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/**
 * Vendor Accounting API client — summary, ledger, export.
 */
class VendorAccountingApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    companion object {
        private const val BASE_URL = "${Constants.BASE_URL}/api/v1/vendor/accounting"
    }

    suspend fun getAccounting(
        period: String = "30d",
        currency: String = "all",
        groupBy: String = "daily",
        dateFrom: String? = null,
        dateTo: String? = null,
        paymentMethod: String = "all",
        orderType: String = "all",
        compare: Boolean = false,
        limit: Int = 10,
        forceRefresh: Boolean = false,
    ): Result<VendorAccountingResponse> {
        // These three parameters are always sent, in this fixed order, followed by the optional
        // ones in a fixed order, so equal arguments always give the same cache key.
        val params = mutableListOf("period=$period", "currency=$currency", "group_by=$groupBy")
        if (dateFrom != null) params.add("date_from=$dateFrom")
        if (dateTo != null) params.add("date_to=$dateTo")
        // Parameters left at their default ("all", false, 10) are left out, so an explicit default
        // gives the same URL and cache key as omitting it. Example: the defaults give
        // "?period=30d&currency=all&group_by=daily".
        if (paymentMethod != "all") params.add("payment_method=$paymentMethod")
        if (orderType != "all") params.add("order_type=$orderType")
        if (compare) params.add("compare=1")
        if (limit != 10) params.add("limit=$limit")
        val url = "$BASE_URL?${params.joinToString("&")}"

        val cached = cache.get(url, CacheTier.MEDIUM, forceRefresh)
        return cached.toResult { json.decodeFromString<VendorAccountingResponse>(it) }
    }

    suspend fun getLedger(
        period: String = "30d",
        currency: String = "all",
        dateFrom: String? = null,
        dateTo: String? = null,
        page: Int = 1,
        forceRefresh: Boolean = false,
    ): Result<LedgerResponse> {
        // page is always included, so each ledger page is cached as its own entry. For example,
        // the defaults give "ledger?period=30d&currency=all&page=1".
        val params = mutableListOf("period=$period", "currency=$currency", "page=$page")
        if (dateFrom != null) params.add("date_from=$dateFrom")
        if (dateTo != null) params.add("date_to=$dateTo")
        val url = "$BASE_URL/ledger?${params.joinToString("&")}"

        val cached = cache.get(url, CacheTier.SHORT, forceRefresh)
        return cached.toResult { json.decodeFromString<LedgerResponse>(it) }
    }

    /**
     * This is neither suspend nor cached. It only assembles the export address from period,
     * currency and the optional dates, in the same order as the other calls, for the caller to
     * open or download.
     */
    fun getExportUrl(
        period: String = "30d",
        currency: String = "all",
        dateFrom: String? = null,
        dateTo: String? = null,
    ): String {
        val params = mutableListOf("period=$period", "currency=$currency")
        if (dateFrom != null) params.add("date_from=$dateFrom")
        if (dateTo != null) params.add("date_to=$dateTo")
        return "$BASE_URL/export?${params.joinToString("&")}"
    }
}
