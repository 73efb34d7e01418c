/*
 * Wraps the admin category endpoints under the /api/v1 path and turns each PlatformHttpClient call
 * into a Kotlin Result. Every method maps the HttpResult in the same way: a Success body is
 * decoded into the response model, Unauthorized becomes UnauthorizedException, NotModified becomes
 * an ApiException with code 304, and Error goes through ApiException.fromHttpError. Create, update
 * and delete differ on Error. They first try to read the error message as an action response and
 * return it as a success. The one json instance both encodes request bodies and decodes responses,
 * and it and baseUrl are the only state.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminCategoryActionResponse
import com.m404.shared.model.AdminCategoryDetailResponse
import com.m404.shared.model.AdminCategoryListResponse
import com.m404.shared.model.AdminCategoryReorderItem
import com.m404.shared.model.AdminCategoryReorderRequest
import com.m404.shared.model.AdminCategoryRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/**
 * Admin Categories CRUD API.
 * Endpoints:
 *   GET    /admin/categories
 *   GET    /admin/categories/{id}
 *   POST   /admin/categories
 *   PUT    /admin/categories/{id}
 *   DELETE /admin/categories/{id}
 *   POST   /admin/categories/reorder
 */
class AdminCategoriesApi(private val http: PlatformHttpClient) {
    private val json = Json {
        // Fields the server sends that the models lack are skipped instead of making decoding
        // throw.
        ignoreUnknownKeys = true
        // A null for a non-null property that has a default, or an unknown enum value, takes the
        // property's default instead of failing.
        coerceInputValues = true
    }
    /**
     * If BASE_URL is "X", the list endpoint becomes "X/api/v1/admin/categories".
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getCategories(): Result<AdminCategoryListResponse> {
        // NotModified is turned into a failure because this class keeps no earlier response it
        // could return instead.
        return when (val r = http.get("$baseUrl/admin/categories")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminCategoryListResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(r.code, r.message)
            )
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getCategory(id: Int): Result<AdminCategoryDetailResponse> {
        // The id goes into the path unchecked, so 7 gives ".../admin/categories/7", and zero or
        // negative ids are sent as they are.
        return when (val r = http.get("$baseUrl/admin/categories/$id")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminCategoryDetailResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(r.code, r.message)
            )
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun createCategory(request: AdminCategoryRequest): Result<AdminCategoryActionResponse> {
        return when (val r = http.post("$baseUrl/admin/categories", json.encodeToString(AdminCategoryRequest.serializer(), request))) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminCategoryActionResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // The error body may itself be an action response (e.g. validation errors)
                try {
                    // The text decoded here is r.message, not a body. If it parses, an HTTP error
                    // is returned as Result.success, so callers must read the action response
                    // itself to learn the outcome.
                    val actionResponse = json.decodeFromString<AdminCategoryActionResponse>(r.message)
                    Result.success(actionResponse)
                } catch (e: Exception) {
                    // Any decode failure lands here, including a message that is not JSON, and the
                    // result falls back to the status-code-based ApiException.
                    Result.failure(ApiException.fromHttpError(r.code, r.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun updateCategory(id: Int, request: AdminCategoryRequest): Result<AdminCategoryActionResponse> {
        return when (val r = http.put("$baseUrl/admin/categories/$id", json.encodeToString(AdminCategoryRequest.serializer(), request))) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminCategoryActionResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Same fallback as in createCategory: a parseable error message becomes a
                // successful Result.
                try {
                    val actionResponse = json.decodeFromString<AdminCategoryActionResponse>(r.message)
                    Result.success(actionResponse)
                } catch (e: Exception) {
                    Result.failure(ApiException.fromHttpError(r.code, r.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun deleteCategory(id: Int): Result<AdminCategoryActionResponse> {
        return when (val r = http.delete("$baseUrl/admin/categories/$id")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminCategoryActionResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Delete errors get the same two-step handling: first the action response, then
                // ApiException.fromHttpError.
                try {
                    val actionResponse = json.decodeFromString<AdminCategoryActionResponse>(r.message)
                    Result.success(actionResponse)
                } catch (e: Exception) {
                    Result.failure(ApiException.fromHttpError(r.code, r.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The list is wrapped in AdminCategoryReorderRequest before encoding, and an empty list is
     * still sent.
     */
    suspend fun reorder(items: List<AdminCategoryReorderItem>): Result<AdminCategoryActionResponse> {
        val body = json.encodeToString(
            AdminCategoryReorderRequest.serializer(),
            AdminCategoryReorderRequest(items)
        )
        // Unlike create, update and delete, an Error here is never decoded as an action response
        // and always becomes a failure.
        return when (val r = http.post("$baseUrl/admin/categories/reorder", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminCategoryActionResponse>(r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(r.code, r.message)
            )
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
