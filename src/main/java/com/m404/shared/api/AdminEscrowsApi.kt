/*
 * Fetches one page of the admin escrow list and returns it as a Kotlin Result. Page, search and
 * status are joined into a query string and sent through the shared HTTP client, and the body is
 * decoded leniently; every non-success HttpResult becomes a failure holding an exception.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminEscrowListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json

class AdminEscrowsApi(private val http: PlatformHttpClient) {

    /**
     * Extra response fields are ignored, and values that do not fit a property with a default fall
     * back to that default.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /**
     * Obtiene la lista paginada de escrows.
     * GET /admin/escrows
     * 
     * @param page Número de página (default: 1)
     * @param search Término de búsqueda opcional
     * @param status Filtro de estado opcional
     */
    suspend fun getEscrows(
        page: Int = 1,
        search: String? = null,
        status: String? = null
    ): Result<AdminEscrowListResponse> {
        // Page is always sent; for example, page 2 with blank search and null status yields
        // "page=2" only.
        val params = mutableListOf("page=$page")
        if (!search.isNullOrBlank()) params.add("search=${urlEncode(search)}")
        if (!status.isNullOrBlank()) params.add("status=$status")
        
        val url = "$baseUrl/admin/escrows?${params.joinToString("&")}"
        
        // A body that fails to decode throws from here rather than becoming a failure Result.
        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<AdminEscrowListResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
