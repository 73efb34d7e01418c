/*
 * Serves HTTP GET bodies from an in-memory cache keyed by the SHA-256 of the URL with its query
 * parameters sorted. Each tier sets how long an entry counts as fresh, and stored ETags let the
 * server revalidate an entry. get returns fresh entries directly, returns expired ones at once
 * while a background coroutine refetches them, and otherwise runs network fetches one at a time
 * per key behind a Mutex. fetchFromNetwork is the only method that writes entries. The cache,
 * urlMap and mutexes maps share keys and are emptied together by invalidation, clear and eviction.
 */
package com.m404.app.cache

import com.m404.shared.cache.CacheManager
import com.m404.shared.cache.CacheResult
import com.m404.shared.cache.CacheTier
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * maxEntries is a soft cap: eviction starts only after an insert pushes the size above it.
 */
class ApiCacheManager(
    private val httpClient: PlatformHttpClient,
    private val maxEntries: Int = 200
) : CacheManager {

    private data class CacheEntry(
        val data: String,
        val etag: String?,
        val timestamp: Long,
        val tier: CacheTier,
        var lastAccessTime: Long
    )

    private val cache = ConcurrentHashMap<String, CacheEntry>()
    // Reverse map: hashed key → normalized URL
    private val urlMap = ConcurrentHashMap<String, String>()
    private val mutexes = ConcurrentHashMap<String, Mutex>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun get(
        url: String,
        tier: CacheTier,
        forceRefresh: Boolean
    ): CacheResult {
        /**
         * NONE skips the lookup and sends no ETag, but a successful response is still stored under
         * its key.
         */
        if (tier == CacheTier.NONE) return fetchFromNetwork(url, tier, null)

        val key = keyFor(url)
        val now = System.currentTimeMillis()

        val cached = cache[key]
        /**
         * forceRefresh skips both the fast path and the locked re-check, so it always reaches the
         * network, sending any stored ETag.
         */
        if (!forceRefresh && cached != null) {
            cached.lastAccessTime = now
            // For example, with ttlMs 60000 an entry written 45 s ago is returned as is, while one
            // written 75 s ago takes the stale path below.
            if (now - cached.timestamp < tier.ttlMs) {
                return CacheResult.Hit(cached.data)
            }
            // Stale-while-revalidate: return stale data immediately, refresh in background
            triggerBackgroundRefresh(url, tier, cached.etag)
            return CacheResult.Hit(cached.data)
        }

        // Prevent concurrent fetches for the same URL
        val mutex = mutexes.getOrPut(key) { Mutex() }
        return mutex.withLock {
            // Re-check cache after acquiring lock
            val secondCheck = cache[key]
            // Uses the time taken before waiting on the lock, so an entry that another caller
            // stored during the wait counts as fresh.
            if (!forceRefresh && secondCheck != null && (now - secondCheck.timestamp < tier.ttlMs)) {
                secondCheck.lastAccessTime = now
                return@withLock CacheResult.Hit(secondCheck.data)
            }
            // The expired entry's ETag lets the server answer 304 so the stored body can be
            // reused.
            fetchFromNetwork(url, tier, secondCheck?.etag)
        }
    }

    private suspend fun fetchFromNetwork(
        url: String,
        tier: CacheTier,
        etag: String?
    ): CacheResult {
        val key = keyFor(url)
        val result = httpClient.get(url, etag)
        val now = System.currentTimeMillis()

        return when (result) {
            is HttpResult.Success -> {
                cache[key] = CacheEntry(result.body, result.etag, now, tier, now)
                urlMap[key] = normalizeUrl(url)
                evictIfNeeded()
                CacheResult.Fresh(result.body, result.etag)
            }
            is HttpResult.NotModified -> {
                // A 304 renews the timestamp but keeps the stored body and ETag. If the entry was
                // removed meanwhile, the request is repeated without an ETag.
                val existing = cache[key]
                if (existing != null) {
                    cache[key] = existing.copy(timestamp = now, lastAccessTime = now)
                    CacheResult.NotModified(existing.data)
                } else {
                    // No cached data but got 304 — retry without ETag
                    fetchFromNetwork(url, tier, null)
                }
            }
            is HttpResult.Unauthorized -> CacheResult.Unauthorized
            is HttpResult.Error -> {
                // Any stored body is returned on error, however old, together with the error code.
                val stale = cache[key]
                if (stale != null) {
                    stale.lastAccessTime = now
                    CacheResult.ErrorWithStale(stale.data, result.code, result.message)
                } else {
                    CacheResult.Error(result.code, result.message)
                }
            }
        }
    }

    private fun triggerBackgroundRefresh(url: String, tier: CacheTier, etag: String?) {
        scope.launch {
            val key = keyFor(url)
            val mutex = mutexes.getOrPut(key) { Mutex() }
            // tryLock drops this refresh instead of queuing it when another fetch for the same key
            // already holds the lock.
            if (mutex.tryLock()) {
                try {
                    fetchFromNetwork(url, tier, etag)
                } finally {
                    mutex.unlock()
                }
            }
        }
    }

    override fun invalidate(urlPrefix: String) {
        // Matches with contains, not startsWith, so the text may appear anywhere in the normalized
        // URL, including the query.
        val keysToRemove = urlMap.entries
            .filter { (_, originalUrl) -> originalUrl.contains(urlPrefix) }
            .map { it.key }

        keysToRemove.forEach { key ->
            cache.remove(key)
            urlMap.remove(key)
            mutexes.remove(key)
        }
    }

    override fun invalidateExact(url: String) {
        val key = keyFor(url)
        cache.remove(key)
        urlMap.remove(key)
        mutexes.remove(key)
    }

    override fun clear() {
        cache.clear()
        urlMap.clear()
        mutexes.clear()
    }

    override fun getCachedBody(url: String): String? {
        val key = keyFor(url)
        return cache[key]?.data
    }

    /** LRU eviction: remove least-recently-accessed entries if over capacity. */
    private fun evictIfNeeded() {
        if (cache.size <= maxEntries) return
        scope.launch {
            // For example, maxEntries 200 gives a target of 160, so at 201 entries the 41 least
            // recently accessed are removed.
            val target = (maxEntries * 0.8).toInt()
            cache.entries
                .sortedBy { it.value.lastAccessTime }
                .take(cache.size - target)
                .forEach { entry ->
                    cache.remove(entry.key)
                    urlMap.remove(entry.key)
                    mutexes.remove(entry.key)
                }
        }
    }

    /**
     * Hash a URL to a cache key using SHA-256.
     * Normalizes query params ordering to avoid cache misses from param reordering.
     */
    private fun keyFor(url: String): String {
        val normalized = normalizeUrl(url)
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Normalize URL by sorting query parameters alphabetically.
     * This prevents cache misses when same params come in different order.
     */
    private fun normalizeUrl(url: String): String {
        return try {
            val uri = URI(url)
            val query = uri.query
            if (query.isNullOrEmpty()) return url
            // Sorts whole name=value pairs as strings, for example "b=2&a=1" becomes "a=1&b=2".
            val sortedQuery = query.split("&").sorted().joinToString("&")
            URI(uri.scheme, uri.authority, uri.path, sortedQuery, uri.fragment).toString()
        } catch (_: Exception) {
            // An unparseable URL is used unchanged, so it still gets a stable key.
            url
        }
    }
}
