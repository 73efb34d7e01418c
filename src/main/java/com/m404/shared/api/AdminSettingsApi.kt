/*
 * Wraps the admin settings endpoint under /api/v1/admin/settings: getSettings reads it with GET
 * and updateSettings writes it with PUT. Each HttpResult is turned into a Kotlin Result, so
 * callers never handle HTTP outcomes directly. A 401 becomes UnauthorizedException, and other
 * errors become ApiException. Both methods share one lenient Json instance and need no particular
 * call order.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminSettingsActionResponse
import com.m404.shared.model.AdminSettingsResponse
import com.m404.shared.model.AdminSettingsUpdateRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

// ============================================
// Admin Settings API
// ============================================
class AdminSettingsApi(private val http: PlatformHttpClient) {
    
    /**
     * ignoreUnknownKeys lets responses carry fields the models lack. coerceInputValues replaces a
     * null or unknown enum value with the property's default where one is declared.
     */
    private val json = Json { 
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"
    
    suspend fun getSettings(): Result<AdminSettingsResponse> {
        return when (val result = http.get("$baseUrl/admin/settings")) {
            is HttpResult.Success -> {
                // Decoding is not inside a try, so a malformed success body throws out of this
                // suspend function instead of becoming Result.failure.
                val response = json.decodeFromString<AdminSettingsResponse>(result.body)
                Result.success(response)
            }
            is HttpResult.Unauthorized -> {
                Result.failure(UnauthorizedException())
            }
            is HttpResult.Error -> {
                Result.failure(ApiException.fromHttpError(result.code, result.message))
            }
            is HttpResult.NotModified -> {
                // A 304 is reported as a failure with code 304 rather than as a success with no
                // data.
                Result.failure(ApiException(304, "Not modified"))
            }
        }
    }

    suspend fun updateSettings(request: AdminSettingsUpdateRequest): Result<AdminSettingsActionResponse> {
        val body = json.encodeToString(AdminSettingsUpdateRequest.serializer(), request)
        return when (val result = http.put("$baseUrl/admin/settings", body)) {
            is HttpResult.Success -> {
                val response = json.decodeFromString<AdminSettingsActionResponse>(result.body)
                Result.success(response)
            }
            is HttpResult.Unauthorized -> {
                Result.failure(UnauthorizedException())
            }
            is HttpResult.Error -> {
                // The server may return a structured action response in the error body
                val parsed = try {
                    // result.message is treated as a JSON body here. If it decodes, the call
                    // returns Result.success even though the HTTP status was an error, so callers
                    // must check the response's own fields to tell outcomes apart.
                    json.decodeFromString<AdminSettingsActionResponse>(result.message)
                } catch (_: Exception) {
                    null
                }
                if (parsed != null) {
                    Result.success(parsed)
                } else {
                    // Reached when the error text is not a valid AdminSettingsActionResponse, for
                    // example plain text or an empty message.
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> {
                Result.failure(ApiException(304, "Not modified"))
            }
        }
    }
}
