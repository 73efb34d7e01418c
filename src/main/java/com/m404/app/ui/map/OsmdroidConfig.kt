package com.m404.app.ui.map

import android.content.Context
import java.io.File
import org.osmdroid.config.Configuration

/**
 * Centralized configuration for the osmdroid map engine.
 *
 * Call [initialize] before any MapView is inflated. This sets the user-agent and the
 * tile cache location / size.
 */
object OsmdroidConfig {
    private const val TILE_CACHE_DIR = "osmdroid_tiles"
    private const val MAX_CACHE_BYTES = 150L * 1024L * 1024L // 150 MB
    private const val USER_AGENT = "MarketplaceApp/1.0"

    fun initialize(context: Context) {
        Configuration.getInstance().apply {
            // Set on the shared Configuration singleton. This must happen before tiles are
            // requested, because tile servers expect an identifying user agent.
            userAgentValue = USER_AGENT
            // Store tiles in the app cache directory.
            osmdroidTileCache = File(context.cacheDir, TILE_CACHE_DIR)
            // Disk cache cap, trimmed down to 75 % of it.
            tileFileSystemCacheMaxBytes = MAX_CACHE_BYTES
            // Trim target is 0.75 × 157 286 400 = 117 964 800 bytes (112.5 MB).
            tileFileSystemCacheTrimBytes = (MAX_CACHE_BYTES * 0.75).toLong()
        }
    }

    /** Clear the tile disk cache. */
    fun clearCache(context: Context) {
        val cacheDir = File(context.cacheDir, TILE_CACHE_DIR)
        // Does nothing when the cache directory is absent.
        if (cacheDir.exists()) {
            cacheDir.deleteRecursively()
        }
    }
}
