/*
 * Fetches one page of admin activity logs: getLogs turns its optional filters into query
 * parameters, sends them through PlatformHttpClient.get, and turns each HttpResult case into
 * either a success carrying AdminLogListResponse or a failure.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminLogListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class AdminLogsApi(private val http: PlatformHttpClient) {

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getLogs(
        page: Int = 1,
        adminId: String? = null,
        action: String? = null,
        targetType: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
    ): Result<AdminLogListResponse> {
        // No per_page is sent, so the page size is left to the server, and null or blank filters
        // are dropped: page=1 with only action="delete" gives page=1&action=delete.
        val params = mutableListOf("page=$page")
        if (!adminId.isNullOrBlank()) params.add("admin_id=$adminId")
        if (!action.isNullOrBlank()) params.add("action=$action")
        if (!targetType.isNullOrBlank()) params.add("target_type=$targetType")
        if (!dateFrom.isNullOrBlank()) params.add("date_from=$dateFrom")
        if (!dateTo.isNullOrBlank()) params.add("date_to=$dateTo")
        val path = "$baseUrl/admin/logs?${params.joinToString("&")}"
        // Unauthorized becomes UnauthorizedException, other errors pass their code and message to
        // ApiException.fromHttpError, and NotModified becomes an ApiException with code 304.
        return when (val result = http.get(path)) {
            is HttpResult.Success -> {
                val bytes = result.body
                Result.success(json.decodeFromString<AdminLogListResponse>(bytes))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
