/*
 * Sends the account-recovery requests as JSON POSTs through the shared PlatformHttpClient and
 * turns each HttpResult into a Kotlin Result. Each of the three calls follows the same path: it
 * serializes a request model with the shared Json instance, posts it under one base path, and
 * decodes the success body into the matching response model. Unauthorized, error and not-modified
 * outcomes become exception failures. The class keeps no state between calls beyond the client,
 * the Json configuration and the base URL.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.PasswordResetRequest
import com.m404.shared.model.PasswordResetResponse
import com.m404.shared.model.PgpInitiateRequest
import com.m404.shared.model.PgpInitiateResponse
import com.m404.shared.model.PgpVerifyRequest
import com.m404.shared.model.PgpVerifyResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class RecoveryApi(private val http: PlatformHttpClient) {

    /**
     * Lenient decoding: fields the server sends beyond the response models are skipped.
     * coerceInputValues replaces a null or unknown enum value with the property's default, where
     * one exists, instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Built once from Constants.BASE_URL, and each endpoint path below is appended to it, for
     * example /pgp/initiate.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1/recovery"

    /**
     * POST /api/v1/recovery/pgp/initiate
     * Demande un challenge PGP pour un username.
     */
    suspend fun initiatePgp(username: String): Result<PgpInitiateResponse> {
        val body = json.encodeToString(
            PgpInitiateRequest.serializer(),
            PgpInitiateRequest(username)
        )
        // Only Success yields a value. NotModified becomes an ApiException with code 304, and
        // Error codes go through ApiException.fromHttpError.
        return when (val result = http.post("$baseUrl/pgp/initiate", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<PgpInitiateResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error       -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * POST /api/v1/recovery/pgp/verify
     * Envoie la signature PGP du challenge.
     */
    suspend fun verifyPgp(
        token: String,
        signedChallenge: String,
        challenge: String
    ): Result<PgpVerifyResponse> {
        val body = json.encodeToString(
            PgpVerifyRequest.serializer(),
            PgpVerifyRequest(
                token,
                signedChallenge,
                challenge
            )
        )
        return when (val result = http.post("$baseUrl/pgp/verify", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<PgpVerifyResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error       -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * POST /api/v1/recovery/reset
     * Réinitialise le mot de passe via le token de reset.
     */
    suspend fun resetPassword(token: String, password: String): Result<PasswordResetResponse> {
        // The same password is passed for both of the request's password arguments, so the caller
        // supplies it only once.
        val body = json.encodeToString(
            PasswordResetRequest.serializer(),
            PasswordResetRequest(
                token,
                password,
                password
            )
        )
        return when (val result = http.post("$baseUrl/reset", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<PasswordResetResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error       -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
