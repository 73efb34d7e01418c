package com.m404.app.data.api

import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.RecentContactsResponse
import com.m404.shared.model.SuggestionsResponse
import com.m404.shared.model.UserPreviewResponse
import com.m404.shared.model.UserSearchResponse
import com.m404.shared.network.HttpResult
import java.net.URLEncoder
import kotlinx.serialization.json.Json

/** Thread and messaging API. */
class ThreadApi(
    private val http: TorAwareHttpClient
) {

    /**
     * Server responses may carry fields the shared models lack; without ignoreUnknownKeys, such a
     * field makes decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A 304 counts as success here because a Unit result needs no body. The GET calls below treat
     * 304 as a failure.
     */
    private suspend fun deleteJson(url: String): Result<Unit> = when (val r = http.delete(url)) {
        is HttpResult.Success -> Result.success(Unit)
        is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
        is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
        is HttpResult.NotModified -> Result.success(Unit)
    }

    /**
     * Reified so each caller's T is decoded inline. A 304 fails because there is no body to
     * decode. A malformed body throws from decodeFromString instead of returning a failure.
     */
    private suspend inline fun <reified T> deleteForJson(url: String): Result<T> =
        when (val r = http.delete(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<T>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }

    /** Search users with page-based pagination, optionally narrowed by a filter. */
    suspend fun searchUsers(query: String, filter: String? = null, page: Int = 1, perPage: Int = 20): Result<UserSearchResponse> {
        // Only q is percent-encoded (UTF-8, space as "+"): "a b&c" becomes "q=a+b%26c". page
        // defaults to 1.
        val params = mutableListOf("q=${URLEncoder.encode(query, "UTF-8")}", "page=$page", "per_page=$perPage")
        if (filter != null) params.add("filter=$filter")
        // Defaults with filter "x" give "?q=...&page=1&per_page=20&filter=x"; filter is always
        // last when present.
        val url = "${Constants.USERS_SEARCH_URL}?${params.joinToString("&")}"
        // NotModified becomes a failure because this class keeps no earlier body to return.
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<UserSearchResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }


    /** 최근 대화 상대 목록 조회 */
    suspend fun getRecentContacts(limit: Int = 10): Result<RecentContactsResponse> {
        val url = "${Constants.THREADS_URL}/recent-contacts?limit=$limit"
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<RecentContactsResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** 추천 사용자 프로필 조회 */
    suspend fun getSuggestions(): Result<SuggestionsResponse> {
        val url = "${Constants.THREADS_URL}/suggestions"
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<SuggestionsResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** 사용자 미리보기 */
    suspend fun getUserPreview(userId: String): Result<UserPreviewResponse> {
        val url = "${Constants.BASE_URL}/api/v2/users/$userId/preview"
        return when (val r = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<UserPreviewResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

}
