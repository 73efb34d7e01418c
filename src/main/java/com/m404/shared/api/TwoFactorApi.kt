/*
 * Wraps the server's two-factor authentication endpoints as suspend calls that return a Kotlin
 * Result. Each public method builds a URL under one base path and, where needed, a JSON body
 * holding the user's code, then hands off to getJson or postJson. These send through the shared
 * PlatformHttpClient and decode successful bodies with one lenient Json instance. Unauthorized,
 * error and not-modified responses all become failures carrying an exception.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.TwoFactorBackupCodesResponse
import com.m404.shared.model.TwoFactorCodeRequest
import com.m404.shared.model.TwoFactorDisableResponse
import com.m404.shared.model.TwoFactorEnableResponse
import com.m404.shared.model.TwoFactorSetupResponse
import com.m404.shared.model.TwoFactorStatusResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class TwoFactorApi(private val http: PlatformHttpClient) {
    /**
     * Unknown response fields are skipped, and a null or unknown enum value for a non-nullable
     * field with a default falls back to that default.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1/2fa"

    /**
     * A 304 has no body to decode, so it is reported as an ApiException with code 304 rather than
     * success.
     */
    private suspend inline fun <reified T> getJson(url: String): Result<T> {
        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<T>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    private suspend inline fun <reified T> postJson(url: String, body: String? = null): Result<T> {
        // With no body, as in setup, the request still sends an empty JSON object.
        val payload = body ?: "{}"
        return when (val result = http.post(url, payload)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<T>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getStatus(): Result<TwoFactorStatusResponse> {
        return getJson("$baseUrl/status")
    }

    suspend fun setup(): Result<TwoFactorSetupResponse> {
        return postJson("$baseUrl/setup", null)
    }

    suspend fun enable(code: String): Result<TwoFactorEnableResponse> {
        // Enable, disable and backup-codes all send the same single-field code request, differing
        // only in path and response type.
        val body = json.encodeToString(TwoFactorCodeRequest.serializer(), TwoFactorCodeRequest(code))
        return postJson("$baseUrl/enable", body)
    }

    suspend fun disable(code: String): Result<TwoFactorDisableResponse> {
        val body = json.encodeToString(TwoFactorCodeRequest.serializer(), TwoFactorCodeRequest(code))
        return postJson("$baseUrl/disable", body)
    }

    suspend fun regenerateBackupCodes(code: String): Result<TwoFactorBackupCodesResponse> {
        val body = json.encodeToString(TwoFactorCodeRequest.serializer(), TwoFactorCodeRequest(code))
        return postJson("$baseUrl/backup-codes", body)
    }
}
