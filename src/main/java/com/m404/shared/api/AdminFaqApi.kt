/*
 * Wraps the admin FAQ endpoints and turns each HttpResult from the shared client into a Kotlin
 * Result. Each method builds its URL from baseUrl, serializes any request body with the shared
 * json instance, makes one call and maps all four outcomes. Create, update and delete first try to
 * read an error message as an action-response envelope and return it as a success if it parses.
 * List, detail and reorder turn errors straight into failures. A success body that fails to decode
 * throws from the call instead of becoming a failure.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminFaqActionResponse
import com.m404.shared.model.AdminFaqDetailResponse
import com.m404.shared.model.AdminFaqListResponse
import com.m404.shared.model.AdminFaqReorderItem
import com.m404.shared.model.AdminFaqReorderRequest
import com.m404.shared.model.AdminFaqRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Admin FAQ management API client.
 *
 * Provides CRUD operations for FAQ items via **GET/POST/PUT/DELETE** HTTP calls.
 * All methods return [Result].
 *
 * ## HTTP Endpoints
 *
 * | Method   | Path                     |
 * |----------|--------------------------|
 * | `GET`    | `/admin/faq`             |
 * | `GET`    | `/admin/faq/{id}`        |
 * | `POST`   | `/admin/faq`             |
 * | `PUT`    | `/admin/faq/{id}`        |
 * | `DELETE` | `/admin/faq/{id}`        |
 * | `POST`   | `/admin/faq/reorder`     |
 */
class AdminFaqApi(private val http: PlatformHttpClient) {

    /**
     * One configured parser is shared by every request and response in this class, so any change
     * here affects all endpoints at once.
     */
    private val json = Json {
        // Lets the server add response fields without breaking decoding.
        ignoreUnknownKeys = true
        // A null or unknown enum value for a non-nullable field that has a default falls back to
        // that default instead of failing the decode.
        coerceInputValues = true
    }

    /**
     * Built once when the object is constructed, so later changes to Constants.BASE_URL do not
     * reach an existing instance.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    /**
     * Fetch all FAQ items in one request.
     *
     * HTTP: `GET /admin/faq`
     */
    suspend fun getItems(): Result<AdminFaqListResponse> {
        // A when expression with no else must be exhaustive, so these four branches cover every
        // HttpResult subtype. Adding a subtype will stop each method here from compiling until it
        // is handled. NotModified becomes a failure with code 304 because no cached list is kept
        // to return.
        return when (val result = http.get("$baseUrl/admin/faq")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminFaqListResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(result.code, result.message)
            )
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Fetch a single FAQ item by ID.
     *
     * HTTP: `GET /admin/faq/{id}`
     *
     * @param id The item ID.
     */
    suspend fun getItem(id: String): Result<AdminFaqDetailResponse> {
        // The id is placed into the path exactly as given.
        return when (val result = http.get("$baseUrl/admin/faq/$id")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminFaqDetailResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(result.code, result.message)
            )
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Create a new FAQ item.
     *
     * HTTP: `POST /admin/faq`
     *
     * @param request The item fields to submit.
     * @return [Result] with [AdminFaqActionResponse].
     */
    suspend fun createItem(request: AdminFaqRequest): Result<AdminFaqActionResponse> {
        // Encoded before the call, so a serialization error throws here and no request is sent.
        val body = json.encodeToString(request)
        return when (val result = http.post("$baseUrl/admin/faq", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminFaqActionResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // The error message may carry the server's JSON reply. If it decodes as an action
                // response, the call reports success even though the HTTP status was an error.
                // Callers must read the envelope's own fields to tell the two apart. For example,
                // a 400 whose message is a valid envelope gives Result.success, while a plain-text
                // message gives a failure.
                val envelope = try {
                    json.decodeFromString<AdminFaqActionResponse>(result.message)
                } catch (e: Exception) {
                    // Any decode problem, including a message that is not JSON at all, just means
                    // there is no envelope.
                    null
                }
                if (envelope != null) {
                    Result.success(envelope)
                } else {
                    // Used only when no envelope could be read, so the status code and raw message
                    // are kept.
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Update an existing FAQ item.
     *
     * HTTP: `PUT /admin/faq/{id}`
     *
     * @param id The item ID.
     * @param request Updated item fields.
     */
    suspend fun updateItem(id: String, request: AdminFaqRequest): Result<AdminFaqActionResponse> {
        val body = json.encodeToString(request)
        return when (val result = http.put("$baseUrl/admin/faq/$id", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminFaqActionResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Same envelope fallback as createItem: a parseable error message becomes a
                // success.
                val envelope = try {
                    json.decodeFromString<AdminFaqActionResponse>(result.message)
                } catch (e: Exception) {
                    null
                }
                if (envelope != null) {
                    Result.success(envelope)
                } else {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Delete an item by ID.
     *
     * HTTP: `DELETE /admin/faq/{id}`
     *
     * @param id The item ID.
     */
    suspend fun deleteItem(id: String): Result<AdminFaqActionResponse> {
        return when (val result = http.delete("$baseUrl/admin/faq/$id")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminFaqActionResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // Same envelope fallback as createItem, applied to delete errors.
                val envelope = try {
                    json.decodeFromString<AdminFaqActionResponse>(result.message)
                } catch (e: Exception) {
                    null
                }
                if (envelope != null) {
                    Result.success(envelope)
                } else {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Reorder FAQ items.
     *
     * HTTP: `POST /admin/faq/reorder`
     *
     * @param items Reorder entries to submit.
     */
    suspend fun reorder(items: List<AdminFaqReorderItem>): Result<AdminFaqActionResponse> {
        // The list is wrapped in AdminFaqReorderRequest before encoding. An empty list is still
        // sent.
        val body = json.encodeToString(AdminFaqReorderRequest(items))
        // Unlike create, update and delete, errors here skip the envelope attempt and always
        // become failures.
        return when (val result = http.post("$baseUrl/admin/faq/reorder", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<AdminFaqActionResponse>(result.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(result.code, result.message)
            )
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
