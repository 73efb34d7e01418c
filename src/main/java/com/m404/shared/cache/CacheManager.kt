package com.m404.shared.cache

/**
 * get reports every outcome as a CacheResult. invalidate matches by URL prefix, so an empty prefix
 * evicts every entry.
 */
interface CacheManager {
    /** Wipes the entire cache. */
    fun clear()
    /**
     * Returns a cached entry for [url], or fetches from network if stale, missing, or [forceRefresh] is true.
     * Falls back to stale data on network errors.
     */
    suspend fun get(url: String, tier: CacheTier, forceRefresh: Boolean = false): CacheResult
    /** Returns the raw cached body without triggering a network fetch. */
    fun getCachedBody(url: String): String?
    /** Evicts all entries whose URL starts with [urlPrefix]. */
    fun invalidate(urlPrefix: String)
    /** Evicts the single entry for [url]. */
    fun invalidateExact(url: String)
}
