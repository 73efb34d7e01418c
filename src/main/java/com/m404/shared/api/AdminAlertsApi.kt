/*
 * Wraps three admin alert endpoints on PlatformHttpClient and turns each HttpResult into a Kotlin
 * Result. A success body is decoded into a response model, and Unauthorized becomes
 * UnauthorizedException. Error goes through ApiException.fromHttpError, and NotModified becomes an
 * ApiException with code 304. The class keeps no mutable state, so the calls can run in any order.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminAlertActionResponse
import com.m404.shared.model.AdminAlertListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/** Admin alerts API */
class AdminAlertsApi(private val http: PlatformHttpClient) {
    /**
     * ignoreUnknownKeys accepts extra server fields, and coerceInputValues lets a null or unknown
     * value fall back to a property's default. A body that still fails to decode throws out of the
     * call instead of becoming a failure Result.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getAlerts(
        page: Int = 1,
        severity: String? = null,
        type: String? = null,
        acknowledged: String? = null
    ): Result<AdminAlertListResponse> {
        // page is always sent, and each filter is added only when non-blank; for example,
        // getAlerts(2, severity = "high") requests ".../admin/alerts?page=2&severity=high".
        val params = mutableListOf("page=$page")
        if (!severity.isNullOrBlank()) params += "severity=$severity"
        if (!type.isNullOrBlank()) params += "type=$type"
        if (!acknowledged.isNullOrBlank()) params += "acknowledged=$acknowledged"
        val url = "$baseUrl/admin/alerts?" + params.joinToString("&")

        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminAlertListResponse.serializer(), r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The id goes into the path as given, and the POST body is an empty JSON object.
     */
    suspend fun acknowledge(id: String): Result<AdminAlertActionResponse> =
        when (val r = http.post("$baseUrl/admin/alerts/$id/acknowledge", "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminAlertActionResponse.serializer(), r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }

    /**
     * Uses the same result mapping as acknowledge but has no id in the path.
     */
    suspend fun acknowledgeAll(): Result<AdminAlertActionResponse> =
        when (val r = http.post("$baseUrl/admin/alerts/acknowledge-all", "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminAlertActionResponse.serializer(), r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
}
