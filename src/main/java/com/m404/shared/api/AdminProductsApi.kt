/*
 * Wraps the admin product endpoints under the v1 API path as suspend calls that return Kotlin
 * Result values. Each method builds a URL from the base path and sends its request through the
 * shared PlatformHttpClient. It then maps the HttpResult it gets back the same way every time. A
 * Success body is decoded with one shared lenient Json instance, Unauthorized becomes
 * UnauthorizedException, and both Error and NotModified become ApiException. A body that fails to
 * decode throws out of the call instead of coming back as a failed Result.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminProductActionResponse
import com.m404.shared.model.AdminProductDeleteResponse
import com.m404.shared.model.AdminProductFeaturedResponse
import com.m404.shared.model.AdminProductListResponse
import com.m404.shared.model.AdminProductReorderItem
import com.m404.shared.model.AdminProductReorderRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import com.m404.shared.util.urlEncode
import kotlinx.serialization.json.Json

class AdminProductsApi(
    private val http: PlatformHttpClient,
) {
    /**
     * The same Json instance decodes every response and encodes the reorder body. Unknown response
     * fields are ignored. A null or unknown value for a non-null field that has a default takes
     * that default instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val baseUrl: String = "${Constants.BASE_URL}/api/v1"

    suspend fun getProducts(
        page: Int = 1,
        search: String? = null,
        status: String? = null,
        categoryId: String? = null,
    ): Result<AdminProductListResponse> {
        // Builds the query from page plus only the filters that are non-blank, keeping that order.
        // For example, page=2 with only search set gives "page=2&search=" followed by the encoded
        // text.
        val params = buildList {
            add("page=$page")
            // Only the search text goes through urlEncode before it is put in the query.
            if (!search.isNullOrBlank()) add("search=${urlEncode(search)}")
            if (!status.isNullOrBlank()) add("status=$status")
            if (!categoryId.isNullOrBlank()) add("category=$categoryId")
        }
        // A 304 has no body to decode here, so it is reported as an ApiException with code 304.
        return when (val r = http.get("$baseUrl/admin/products?${params.joinToString("&")}")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminProductListResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Takes no target status: the request carries only the id in the path and an empty JSON object
     * as the body.
     */
    suspend fun updateStatus(id: String): Result<AdminProductActionResponse> {
        return when (val r = http.put("$baseUrl/admin/products/$id/status", "{}")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminProductActionResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The id goes into the path as given, without encoding.
     */
    suspend fun delete(id: String): Result<AdminProductDeleteResponse> {
        return when (val r = http.delete("$baseUrl/admin/products/$id")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminProductDeleteResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Like updateStatus, this sends only the id and an empty JSON object, then decodes the
     * featured-specific response.
     */
    suspend fun toggleFeatured(id: String): Result<AdminProductFeaturedResponse> {
        return when (val r = http.put("$baseUrl/admin/products/$id/featured", "{}")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminProductFeaturedResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The whole list is sent in one request, wrapped in an AdminProductReorderRequest, so the
     * order of items is preserved in the body.
     */
    suspend fun reorderFeatured(items: List<AdminProductReorderItem>): Result<AdminProductActionResponse> {
        val body = json.encodeToString(
            AdminProductReorderRequest.serializer(),
            AdminProductReorderRequest(items = items)
        )
        return when (val r = http.put("$baseUrl/admin/products/featured/reorder", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(AdminProductActionResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
