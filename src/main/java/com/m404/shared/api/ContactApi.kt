/*
 * Wraps the contacts endpoint. Reads go through the cache manager on the short tier, while add,
 * remove and favorite-toggle requests go straight to the HTTP client and turn each result variant
 * into a Kotlin Result. Unauthorized becomes UnauthorizedException, other errors become
 * ApiException, and each successful write invalidates cached "/contacts" entries so the next read
 * refetches.
 */
package com.m404.shared.api

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AddContactRequest
import com.m404.shared.model.ContactActionResponse
import com.m404.shared.model.ContactsResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class ContactApi(
    private val http: PlatformHttpClient,
    private val cache: CacheManager,
) {
    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val baseUrl = "${Constants.BASE_URL}/api/v1/contacts"

    suspend fun getContacts(forceRefresh: Boolean = false): Result<ContactsResponse> {
        // forceRefresh is passed through so callers can skip the cached copy; toResult handles
        // both decoding and failures.
        val result = cache.get(baseUrl, CacheTier.SHORT, forceRefresh)
        return result.toResult { json.decodeFromString<ContactsResponse>(it) }
    }

    suspend fun addContact(contactUserId: String): Result<ContactActionResponse> {
        val body = json.encodeToString(AddContactRequest.serializer(), AddContactRequest(contactUserId))
        val result = when (val response = http.post(baseUrl, body)) {
            is HttpResult.Success -> {
                // A body that doesn't match ContactActionResponse throws from here instead of
                // becoming a failed Result.
                Result.success(json.decodeFromString<ContactActionResponse>(response.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.NotModified -> Result.success(ContactActionResponse())
        }
        // Runs only on success, so a failed add keeps cached contacts; NotModified counts as
        // success and also invalidates.
        if (result.isSuccess) cache.invalidate("/contacts")
        return result
    }

    suspend fun removeContact(id: String): Result<Unit> {
        val response = http.delete("$baseUrl/$id")
        // NotModified is treated like Success, so the cache is invalidated either way.
        val result = when (response) {
            is HttpResult.Success -> Result.success(Unit)
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.NotModified -> Result.success(Unit)
        }
        if (result.isSuccess) cache.invalidate("/contacts")
        return result
    }

    suspend fun toggleFavorite(id: String): Result<ContactActionResponse> {
        // The PUT carries no body; the toggled state is read from the response.
        val result = when (val response = http.put("$baseUrl/$id/favorite")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<ContactActionResponse>(response.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.NotModified -> Result.success(ContactActionResponse())
        }
        if (result.isSuccess) cache.invalidate("/contacts")
        return result
    }
}
