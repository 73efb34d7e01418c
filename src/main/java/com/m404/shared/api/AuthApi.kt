/*
 * Wraps the authentication endpoints (login page, login, two-factor verification, registration)
 * over a shared PlatformHttpClient and turns each HttpResult into a kotlin.Result. Request bodies
 * are built as JSON objects, and success bodies are decoded into the matching response model.
 * Failure bodies are decoded as AuthErrorResponse into AuthException, with a French fallback
 * message when parsing fails. Status codes with no specific handling become ApiException.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.model.AuthErrorResponse
import com.m404.shared.model.LoginResponse
import com.m404.shared.model.RegisterResponse
import com.m404.shared.model.TwoFactorResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no request state of its own; anything carried between calls, such as cookies, is up to the
 * injected client.
 */
class AuthApi(private val http: PlatformHttpClient) {

    /**
     * With unknown keys ignored, extra fields in server replies don't break decoding into
     * LoginResponse, TwoFactorResponse, RegisterResponse or AuthErrorResponse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Récupère le token CSRF en faisant un GET sur la page login d'abord.
     */
    suspend fun fetchCsrfToken(): kotlin.Result<Unit> {
        // Nothing is read from the response here: only an Error result fails, while Success,
        // Unauthorized and NotModified all return success with Unit.
        return when (val result = http.get("${Constants.BASE_URL}/login")) {
            is HttpResult.Success -> kotlin.Result.success(Unit)
            is HttpResult.Error -> kotlin.Result.failure(ApiException(result.code, result.message))
            else -> kotlin.Result.success(Unit)
        }
    }

    /**
     * POST /login avec username + password.
     */
    suspend fun login(username: String, password: String): kotlin.Result<LoginResponse> {
        // buildJsonObject escapes the values, so quotes or backslashes in the username or password
        // stay valid JSON.
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
        }.toString()

        // Listing all four HttpResult kinds keeps this when exhaustive without an else, so a new
        // kind would stop it compiling rather than fall through silently.
        return when (val result = http.post("${Constants.BASE_URL}/login", body)) {
            is HttpResult.Success -> {
                // A success body that doesn't match LoginResponse throws out of this suspend call
                // instead of becoming a failure Result.
                val response = json.decodeFromString<LoginResponse>(result.body)
                kotlin.Result.success(response)
            }
            is HttpResult.Unauthorized -> {
                // For Unauthorized the error JSON is read from body, while for Error it is read
                // from message. Parse failures give null, so the default text is used.
                val errorResponse = try {
                    json.decodeFromString<AuthErrorResponse>(result.body)
                } catch (_: Exception) { null }
                kotlin.Result.failure(
                    AuthException(401, errorResponse?.error ?: "Identifiants invalides.")
                )
            }
            is HttpResult.Error -> {
                // Only 419, 422 and 429 become AuthException. Any other code becomes ApiException
                // with the raw message, or "Erreur serveur" when that message is empty.
                when (result.code) {
                    419 -> {
                        val errorResponse = try {
                            // A 419 is reported as an expired session; the server's error text is
                            // preferred when message parses.
                            json.decodeFromString<AuthErrorResponse>(result.message)
                        } catch (_: Exception) { null }
                        kotlin.Result.failure(
                            AuthException(419, errorResponse?.error ?: "Session expirée. Veuillez réessayer.")
                        )
                    }
                    422 -> {
                        val errorResponse = try {
                            json.decodeFromString<AuthErrorResponse>(result.message)
                        } catch (_: Exception) { null }
                        // Field errors take priority over the general error. For errors
                        // {"username": ["déjà pris"], "password": ["trop court"]} the result is
                        // "déjà pris", the first entry of the first list. If errors is absent or
                        // all lists are empty, it falls back to error, then to the fixed text.
                        val errorMsg = errorResponse?.errors?.values?.flatten()?.firstOrNull()
                            ?: errorResponse?.error ?: "Erreur de validation."
                        kotlin.Result.failure(AuthException(422, errorMsg))
                    }
                    // A 429 means too many attempts; the server's error text is used when present.
                    429 -> {
                        val errorResponse = try {
                            json.decodeFromString<AuthErrorResponse>(result.message)
                        } catch (_: Exception) { null }
                        kotlin.Result.failure(
                            AuthException(429, errorResponse?.error ?: "Trop de tentatives. Veuillez patienter.")
                        )
                    }
                    else -> kotlin.Result.failure(
                        ApiException(result.code, result.message.ifEmpty { "Erreur serveur" })
                    )
                }
            }
            is HttpResult.NotModified -> kotlin.Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * POST /2fa/verify avec le code.
     */
    suspend fun verify2fa(code: String): kotlin.Result<TwoFactorResponse> {
        // Only the code is sent, so which login this verification belongs to is left to the
        // client's session handling.
        val body = buildJsonObject {
            put("code", code)
        }.toString()

        // Same mapping shape as login, except that a 401 defaults to "Session expirée." rather
        // than invalid credentials.
        return when (val result = http.post("${Constants.BASE_URL}/2fa/verify", body)) {
            is HttpResult.Success -> {
                val response = json.decodeFromString<TwoFactorResponse>(result.body)
                kotlin.Result.success(response)
            }
            is HttpResult.Unauthorized -> {
                val errorResponse = try {
                    json.decodeFromString<AuthErrorResponse>(result.body)
                } catch (_: Exception) { null }
                kotlin.Result.failure(
                    AuthException(401, errorResponse?.error ?: "Session expirée.")
                )
            }
            is HttpResult.Error -> {
                // A 429 keeps the server's single error text, because field errors aren't looked
                // at in this branch.
                if (result.code == 429) {
                    val errorResponse = try {
                        json.decodeFromString<AuthErrorResponse>(result.message)
                    } catch (_: Exception) { null }
                    kotlin.Result.failure(
                        AuthException(429, errorResponse?.error ?: "Trop de tentatives. Veuillez patienter.")
                    )
                } else {
                    val errorResponse = try {
                        json.decodeFromString<AuthErrorResponse>(result.message)
                    } catch (_: Exception) { null }
                    // Every other Error code goes through the field-errors-first rule. With no
                    // usable body the user sees "Code invalide.".
                    val errorMsg = errorResponse?.errors?.values?.flatten()?.firstOrNull()
                        ?: errorResponse?.error ?: "Code invalide."
                    // Unlike login, the HTTP code is kept as is in AuthException, so a 500 arrives
                    // as AuthException(500, …) and not as ApiException.
                    kotlin.Result.failure(AuthException(result.code, errorMsg))
                }
            }
            is HttpResult.NotModified -> kotlin.Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * POST /api/v1/register — Inscription d'un nouvel utilisateur.
     */
    suspend fun register(
        username: String,
        password: String,
        passwordConfirmation: String,
        role: String,
        e2ePublicKey: String? = null,
        e2eEncryptedPrivateKey: String? = null,
        e2eKeyNonce: String? = null,
        e2eKeySalt: String? = null,
        referralCode: String? = null
    ): kotlin.Result<RegisterResponse> {
        // Required fields are always sent; password and confirmation are sent separately, and
        // checking that they match is left to the server.
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
            put("password_confirmation", passwordConfirmation)
            put("role", role)
            // Null optional values leave their key out entirely rather than sending JSON null.
            e2ePublicKey?.let { put("e2e_public_key", it) }
            e2eEncryptedPrivateKey?.let { put("e2e_encrypted_private_key", it) }
            e2eKeyNonce?.let { put("e2e_key_nonce", it) }
            e2eKeySalt?.let { put("e2e_key_salt", it) }
            referralCode?.let { put("referral_code", it) }
        }.toString()

        // A 401 here ignores the body and always reports "Session expirée."; 429 and 422 parse
        // message the same way as in login.
        return when (val result = http.post("${Constants.BASE_URL}/api/v1/register", body)) {
            is HttpResult.Success -> {
                val response = json.decodeFromString<RegisterResponse>(result.body)
                kotlin.Result.success(response)
            }
            is HttpResult.Unauthorized -> kotlin.Result.failure(
                AuthException(401, "Session expirée.")
            )
            is HttpResult.Error -> {
                when (result.code) {
                    429 -> {
                        val errorResponse = try {
                            json.decodeFromString<AuthErrorResponse>(result.message)
                        } catch (_: Exception) { null }
                        kotlin.Result.failure(
                            AuthException(429, errorResponse?.error ?: "Trop de tentatives. Veuillez patienter.")
                        )
                    }
                    422 -> {
                        val errorResponse = try {
                            json.decodeFromString<AuthErrorResponse>(result.message)
                        } catch (_: Exception) { null }
                        // For example, errors {"username": ["déjà utilisé"]} yields "déjà
                        // utilisé"; with no errors and no error, "Erreur de validation.".
                        val errorMsg = errorResponse?.errors?.values?.flatten()?.firstOrNull()
                            ?: errorResponse?.error ?: "Erreur de validation."
                        kotlin.Result.failure(AuthException(422, errorMsg))
                    }
                    else -> kotlin.Result.failure(
                        ApiException(result.code, result.message.ifEmpty { "Erreur serveur" })
                    )
                }
            }
            is HttpResult.NotModified -> kotlin.Result.failure(ApiException(304, "Not modified"))
        }
    }
}
