/*
 * Client for the admin shop endpoints: a paged, filterable shop list, one shop's detail, and a
 * status change by PUT. Every method maps HttpResult in the same way. Success is decoded into the
 * matching model, 401 becomes UnauthorizedException, other errors become
 * ApiException.fromHttpError, and 304 becomes a failure with code 304. Unlike the settings client,
 * error bodies are never parsed as action responses. The methods are independent and share only
 * the Json config and base URL.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminShopActionResponse
import com.m404.shared.model.AdminShopDetailResponse
import com.m404.shared.model.AdminShopListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json

// ============================================
// Admin Shops API
// ============================================
class AdminShopsApi(private val http: PlatformHttpClient) {
    
    private val json = Json { 
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"
    
    suspend fun getShops(
        page: Int = 1,
        search: String? = null,
        status: String? = null
    ): Result<AdminShopListResponse> {
        // page always comes first. For example, getShops(2, "a b", "active") builds
        // page=2&search=<encoded "a b">&status=active. Blank strings are dropped just like null.
        val params = mutableListOf("page=$page")
        if (!search.isNullOrBlank()) params.add("search=${urlEncode(search)}")
        // status is inserted without encoding, unlike search, so only URL-safe values keep the
        // query intact.
        if (!status.isNullOrBlank()) params.add("status=$status")
        
        val queryString = params.joinToString("&")
        val url = "$baseUrl/admin/shops?$queryString"
        
        return when (val result = http.get(url)) {
            is HttpResult.Success -> {
                // A decode failure here throws rather than returning Result.failure.
                val response = json.decodeFromString<AdminShopListResponse>(result.body)
                Result.success(response)
            }
            is HttpResult.Unauthorized -> {
                Result.failure(UnauthorizedException())
            }
            is HttpResult.Error -> {
                Result.failure(ApiException.fromHttpError(result.code, result.message))
            }
            is HttpResult.NotModified -> {
                Result.failure(ApiException(304, "Not modified"))
            }
        }
    }
    
    suspend fun getShop(id: String): Result<AdminShopDetailResponse> {
        // id goes into the path as given, so a value containing / or ? would point at a different
        // URL.
        return when (val result = http.get("$baseUrl/admin/shops/$id")) {
            is HttpResult.Success -> {
                val response = json.decodeFromString<AdminShopDetailResponse>(result.body)
                Result.success(response)
            }
            is HttpResult.Unauthorized -> {
                Result.failure(UnauthorizedException())
            }
            is HttpResult.Error -> {
                Result.failure(ApiException.fromHttpError(result.code, result.message))
            }
            is HttpResult.NotModified -> {
                Result.failure(ApiException(304, "Not modified"))
            }
        }
    }
    
    suspend fun updateStatus(id: String): Result<AdminShopActionResponse> {
        // The body is an empty JSON object and names no target status. Only the id in the path
        // identifies the shop the server acts on.
        return when (val result = http.put("$baseUrl/admin/shops/$id/status", "{}")) {
            is HttpResult.Success -> {
                val response = json.decodeFromString<AdminShopActionResponse>(result.body)
                Result.success(response)
            }
            is HttpResult.Unauthorized -> {
                Result.failure(UnauthorizedException())
            }
            is HttpResult.Error -> {
                Result.failure(ApiException.fromHttpError(result.code, result.message))
            }
            is HttpResult.NotModified -> {
                Result.failure(ApiException(304, "Not modified"))
            }
        }
    }
}
