package com.m404.shared.cache

/**
 * Hit, Fresh, NotModified and ErrorWithStale all carry a usable body. ErrorWithStale also keeps
 * the failed code and message. Only Error and Unauthorized have no body.
 */
sealed class CacheResult {
    /** Fresh or recently-validated data. [etag] is the response ETag if present. */
    data class Fresh(val body: String, val etag: String?) : CacheResult()

    /** Not authorized; surfaced as [com.m404.shared.error.UnauthorizedException]. */
    data object Unauthorized : CacheResult()

    /** Cache was fresh - served without a network call. */
    data class Hit(val body: String) : CacheResult()

    /** Cached body confirmed still valid by the server. */
    data class NotModified(val body: String) : CacheResult()

    /** Network failed but a stale cached body is available. */
    data class ErrorWithStale(val body: String, val code: Int, val message: String) : CacheResult()

    /** Network failed and there is no cached body to fall back to. */
    data class Error(val code: Int, val message: String) : CacheResult()
}
