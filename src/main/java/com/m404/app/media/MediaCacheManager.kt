/*
 * Caches media bytes by id in two tiers: an access-ordered in-memory map capped at 50 MiB, and
 * files in the app cache directory named by a hash of the id. get tries memory, then disk, and
 * copies disk hits into memory, while put writes both tiers. One Mutex serializes get, put and
 * clear, so the map and its byte counter change together. evictOlderThan deletes old disk files
 * without the lock and leaves memory alone.
 */
package com.m404.app.media

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

class MediaCacheManager private constructor(context: Context) {

    private val cacheDir = File(context.cacheDir, "media_cache").also {
        it.mkdirs()
    }

    private val maxMemoryBytes = 50L * 1024 * 1024

    // Access-ordered so iteration starts at the least recently used entry
    private val memoryCache = LinkedHashMap<String, ByteArray>(64, 0.75f, true)
    /**
     * Running sum of the array sizes in memoryCache; every insert, replace and removal must adjust
     * it.
     */
    private var currentMemoryBytes = 0L
    private val mutex = Mutex()

    suspend fun get(mediaId: String): ByteArray? {
        mutex.lock()
        return try {
            // This return exits get from inside try, so finally still unlocks. Because the map is
            // access-ordered, a hit also makes the entry most recently used.
            memoryCache[mediaId]?.also { return it }
            val file = diskFile(mediaId)
            if (file.exists()) {
                withContext(Dispatchers.IO) {
                    file.readBytes()
                }.also { bytes -> putMemory(mediaId, bytes) }
            } else {
                null
            }
        } finally {
            mutex.unlock()
        }
    }

    suspend fun put(mediaId: String, bytes: ByteArray) = mutex.withLock {
        putMemory(mediaId, bytes)
        withContext(Dispatchers.IO) { diskFile(mediaId).writeBytes(bytes) }
    }

    suspend fun clear() = mutex.withLock {
        memoryCache.clear()
        currentMemoryBytes = 0
        withContext(Dispatchers.IO) {
            cacheDir.listFiles()?.forEach { it.delete() }
        }
    }

    /**
     * Runs without the mutex, so a deleted file's bytes can still be served from memory.
     */
    suspend fun evictOlderThan(maxAgeMillis: Long) = withContext(Dispatchers.IO) {
        val cutoff = System.currentTimeMillis() - maxAgeMillis
        cacheDir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
    }

    private fun putMemory(mediaId: String, data: ByteArray) {
        val existing = memoryCache[mediaId]
        if (existing != null) currentMemoryBytes -= existing.size

        memoryCache[mediaId] = data
        currentMemoryBytes += data.size

        var it = memoryCache.entries.iterator()
        // Evicts from the least recently used end, skipping the entry just stored; a single 60 MiB
        // array evicts everything else and leaves the counter above the cap.
        while (currentMemoryBytes > maxMemoryBytes && it.hasNext()) {
            val entry = it.next()
            if (entry.key != mediaId) {
                currentMemoryBytes -= entry.value.size
                it.remove()
            }
        }
    }

    // File name is the hex SHA-256 of the media id
    private fun diskFile(mediaId: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(mediaId.toByteArray(Charsets.UTF_8))
        val hash = digest.joinToString("") { "%02x".format(it) }
        return File(cacheDir, hash)
    }

    companion object {
        @Volatile
        private var instance: MediaCacheManager? = null

        fun getInstance(context: Context): MediaCacheManager =
            instance ?: synchronized(this) {
                // Retaining the application context rather than the caller's context avoids
                // holding a short-lived context such as an Activity.
                instance ?: MediaCacheManager(context.applicationContext).also { instance = it }
            }
    }
}
