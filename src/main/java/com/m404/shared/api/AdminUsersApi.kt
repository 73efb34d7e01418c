/*
 * Wraps the admin user endpoints: listing with filters, one user's details, role change, ban,
 * unban and two-factor reset. Each method builds a URL under `baseUrl`, and for writes a
 * hand-built JSON body, then sends it through `PlatformHttpClient`. Every method maps the four
 * `HttpResult` cases to a `Result` the same way. Only `Success` is decoded, with the shared
 * lenient `json` instance. The class holds no mutable state, so its calls need no particular
 * order.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminUserActionResponse
import com.m404.shared.model.AdminUserDetailResponse
import com.m404.shared.model.AdminUserListResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Admin Users API: user listing, details, role changes and moderation.
 */
class AdminUsersApi(
    private val http: PlatformHttpClient
) {
    /**
     * `ignoreUnknownKeys` lets responses carry fields the models lack. `coerceInputValues`
     * replaces a null or unknown enum value with the property's default when one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /**
     * GET /api/v1/admin/users?page=1&search=query&role=Admin&banned=1
     */
    suspend fun getUsers(
        page: Int = 1,
        search: String? = null,
        role: String? = null,
        banned: Boolean = false
    ): Result<AdminUserListResponse> {
        // `page` is always sent, and each filter is added only when set. For example, `getUsers(2,
        // role = "Admin", banned = true)` yields `page=2&role=Admin&banned=1`. A blank search or
        // role is dropped, and `banned = false` sends nothing rather than `banned=0`.
        val params = buildList {
            add("page=$page")
            if (!search.isNullOrBlank()) add("search=${urlEncode(search)}")
            if (!role.isNullOrBlank()) add("role=$role")
            if (banned) add("banned=1")
        }
        val queryString = params.joinToString("&")
        val url = "$baseUrl/admin/users?$queryString"

        // `Error` becomes a failure carrying its code and message, `Unauthorized` becomes
        // `UnauthorizedException`, and `NotModified` becomes a 304 `ApiException`. A success body
        // that cannot be decoded throws from `decodeFromString` instead of becoming a failure
        // `Result`.
        return when (val response = http.get(url)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(AdminUserListResponse.serializer(), response.body))
            }
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(com.m404.shared.error.ApiException(304, "Not modified"))
        }
    }

    /**
     * GET /api/v1/admin/users/:id
     */
    suspend fun getUser(id: String): Result<AdminUserDetailResponse> {
        // The id is placed into the path exactly as given, so it must already be a valid path
        // segment.
        return when (val response = http.get("$baseUrl/admin/users/$id")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(AdminUserDetailResponse.serializer(), response.body))
            }
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(com.m404.shared.error.ApiException(304, "Not modified"))
        }
    }

    /**
     * PUT /api/v1/admin/users/:id/role
     * Body: { "role": "Admin" }
     */
    suspend fun updateRole(
        id: String,
        role: String
    ): Result<AdminUserActionResponse> {
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added in front of a quote would be doubled again and the quote would close the string.
        // For example, `a"b` becomes `{"role":"a\"b"}`. Only these two characters are escaped.
        val body = """{"role":"${role.replace("\\", "\\\\").replace("\"", "\\\"")}"}"""
        return when (val response = http.put("$baseUrl/admin/users/$id/role", body)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(AdminUserActionResponse.serializer(), response.body))
            }
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(com.m404.shared.error.ApiException(304, "Not modified"))
        }
    }

    /**
     * POST /api/v1/admin/users/:id/ban
     * Body: { "reason": "...", "duration": 86400 }
     * duration is left out of the body when null
     */
    suspend fun banUser(
        id: String,
        reason: String,
        duration: Int? = null
    ): Result<AdminUserActionResponse> {
        // The reason is written as a JSON string, so quotes, line breaks and tabs in it stay one
        // JSON string.
        val bodyParts = mutableListOf("\"reason\":${JsonPrimitive(reason)}")
        // A null duration leaves the key out entirely rather than sending null. With reason
        // `"spam"` and duration 86400, the body is `{"reason":"spam","duration":86400}`.
        if (duration != null) bodyParts.add("\"duration\":$duration")
        val body = "{${bodyParts.joinToString(",")}}"

        return when (val response = http.post("$baseUrl/admin/users/$id/ban", body)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(AdminUserActionResponse.serializer(), response.body))
            }
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(com.m404.shared.error.ApiException(304, "Not modified"))
        }
    }

    /**
     * DELETE /api/v1/admin/users/:id/ban
     * Unban a user
     */
    suspend fun unbanUser(id: String): Result<AdminUserActionResponse> {
        // Unbanning sends DELETE to the same `/ban` path that `banUser` POSTs to, and it sends no
        // body.
        return when (val response = http.delete("$baseUrl/admin/users/$id/ban")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(AdminUserActionResponse.serializer(), response.body))
            }
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(com.m404.shared.error.ApiException(304, "Not modified"))
        }
    }

    /**
     * POST /api/v1/admin/users/:id/reset-2fa
     * Reset a user's 2FA
     */
    suspend fun resetTwoFactor(id: String): Result<AdminUserActionResponse> {
        // The request carries an empty JSON object as its body, because the reset needs no fields
        // and this POST is sent with a body like `banUser`'s.
        return when (val response = http.post("$baseUrl/admin/users/$id/reset-2fa", "{}")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString(AdminUserActionResponse.serializer(), response.body))
            }
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(com.m404.shared.error.ApiException(304, "Not modified"))
        }
    }
}
