/*
 * Tracks a single active video by media id, together with the callback that stops it. Starting a
 * different id first runs the previous callback, while replaying the same id only swaps the
 * callback. Both fields are cleared after each stop.
 */
package com.m404.app.ui.messaging

import android.util.Log

/**
 * Manages exclusive video playback — only one video plays at a time.
 */
class VideoPlaybackManager {
    private var activeMediaId: String? = null
    private var stopCallback: (() -> Unit)? = null

    fun play(mediaId: String, onStop: () -> Unit) {
        if (activeMediaId != null && activeMediaId != mediaId) {
            stopCurrent()
        }
        activeMediaId = mediaId
        stopCallback = onStop
    }

    fun isActive(mediaId: String) = activeMediaId == mediaId

    fun stopCurrent() {
        // A failure inside the callback is logged and swallowed, so both fields below are still
        // reset.
        try {
            stopCallback?.invoke()
        } catch (e: Exception) {
            Log.w("VideoPlaybackManager", "Error stopping video", e)
        }
        activeMediaId = null
        stopCallback = null
    }

    fun release() {
        stopCurrent()
    }
}
