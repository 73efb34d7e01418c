/*
 * Fetches one page of referral data with a GET and returns it as a Result, decoding the body
 * leniently and mapping non-success HTTP outcomes to exceptions.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.ReferralResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class ReferralApi(
    private val http: PlatformHttpClient
) {
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    suspend fun getReferralInfo(page: Int = 1, forceRefresh: Boolean = false): Result<ReferralResponse> {
        // Only pages above 1 add a query string: page 3 requests ...referral?page=3, while 1, 0 or
        // a negative page all request the bare referral URL.
        val url = if (page > 1) "${Constants.BASE_URL}/api/v1/referral?page=$page" else "${Constants.BASE_URL}/api/v1/referral"
        return when (val result = http.get(url)) {
            is HttpResult.Success -> {
                try {
                    val response = json.decodeFromString<ReferralResponse>(result.body)
                    Result.success(response)
                } catch (e: Exception) {
                    // A body that fails to decode is returned as a failure with code 0 rather than
                    // thrown, so this branch always yields a Result.
                    Result.failure(ApiException(0, "Erreur de parsing: ${e.message}"))
                }
            }
            is HttpResult.Unauthorized -> Result.failure(
                UnauthorizedException()
            )
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(result.code, result.message)
            )
            is HttpResult.NotModified -> Result.failure(
                ApiException(304, "Not modified")
            )
        }
    }
}
