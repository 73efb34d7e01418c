package com.m404.app.data.api

import com.m404.app.cache.ApiCacheManager
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.BookmarkRequest
import com.m404.shared.model.BookmarksResponse
import com.m404.shared.model.LinkPreviewRequest
import com.m404.shared.model.LinkPreviewResponse
import com.m404.shared.model.MediaCountsResponse
import com.m404.shared.model.MediaGalleryResponse
import com.m404.shared.model.ThreadDetailResponse
import com.m404.shared.network.HttpResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class ThreadApi(private val http: TorAwareHttpClient, private val cache: ApiCacheManager) {
    /**
     * Unknown server fields are ignored so added response fields don't break decoding. With
     * explicitNulls off, null properties such as a missing bookmark note are left out of request
     * bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    suspend fun getMediaGallery(threadId: String, type: String?, page: Int, forceRefresh: Boolean): Result<MediaGalleryResponse> {
        val params = mutableListOf("page=$page")
        if (type != null) params.add("type=$type")
        // The full URL with its query string is the cache key, so each page and type filter is
        // cached separately. For example, page 2 with type "image" gives
        // ".../{threadId}/media?page=2&type=image", and a null type leaves the "type" parameter
        // out entirely.
        val cacheKey = "${Constants.THREADS_URL}/$threadId/media?${params.joinToString("&")}"
        // Responses are kept in the short-lived tier, and forceRefresh skips the cached copy.
        return cache.get(cacheKey, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString<MediaGalleryResponse>(it) }
    }

    suspend fun getMediaCounts(threadId: String): Result<MediaCountsResponse> {
        val url = "${Constants.THREADS_URL}/$threadId/media/counts"
        // Counts skip the HTTP cache and always go to the network. A 304 is reported as a failure
        // because there is no cached body to return here.
        return when (val result = http.get(url, useCache = false)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<MediaCountsResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getLinkPreview(url: String): Result<LinkPreviewResponse> {
        val body = json.encodeToString(LinkPreviewRequest.serializer(), LinkPreviewRequest(url))
        val fullUrl = "${Constants.BASE_URL}/api/v2/link-preview"
        return when (val result = http.post(fullUrl, body ?: "{}")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<LinkPreviewResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getBookmarks(forceRefresh: Boolean = false): Result<BookmarksResponse> {
        val url = "${Constants.BASE_URL}/api/v2/bookmarks"
        return cache.get(url, CacheTier.SHORT, forceRefresh).toResult { json.decodeFromString<BookmarksResponse>(it) }
    }

    suspend fun addBookmark(threadId: String, messageId: String, note: String? = null): Result<Unit> {
        // Bookmarks made here always have the type "message", with messageId as the target.
        val body = json.encodeToString(BookmarkRequest.serializer(), BookmarkRequest(threadId, "message", messageId, note))
        val url = "${Constants.BASE_URL}/api/v2/bookmarks"
        val result = postJson(url, body)
        // Drop cached bookmark lists so the next read refetches them
        if (result.isSuccess) cache.invalidate("/bookmarks")
        return result
    }

    suspend fun removeBookmark(bookmarkId: String): Result<Unit> {
        val url = "${Constants.BASE_URL}/api/v2/bookmarks/$bookmarkId"
        val result = deleteJson(url)
        // Drop cached bookmark lists so the next read refetches them
        if (result.isSuccess) cache.invalidate("/bookmarks")
        return result
    }
    
    suspend fun uploadGroupAvatar(
        threadId: String,
        imageBytes: ByteArray,
        fileName: String,
        mimeType: String
    ): Result<ThreadDetailResponse> = withContext(Dispatchers.IO) {
        // Multipart upload of the image, done off the calling thread
        val url = "${Constants.THREADS_URL}/$threadId/avatar"
        when (val result = http.uploadMultipart(url, imageBytes, fileName, mimeType)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<ThreadDetailResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
