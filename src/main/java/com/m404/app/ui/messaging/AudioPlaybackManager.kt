/*
 * Tracks a single active MediaPlayer with its media id and stop callback: play registers and
 * starts it, stopCurrent fires the callback and clears all three, and one Compose-observable speed
 * applies to whichever player starts or is playing.
 */
package com.m404.app.ui.messaging

import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

class AudioPlaybackManager {
    var activeMediaId: String? = null
        private set
    var activePlayer: MediaPlayer? = null
        private set
    var onStopCallback: (() -> Unit)? = null

    var currentSpeed by mutableFloatStateOf(1.0f)
        private set

    companion object {
        val SPEED_OPTIONS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    }

    fun play(mediaId: String, player: MediaPlayer, onStop: () -> Unit) {
        // Replaying the same id keeps the current player registered without firing its stop
        // callback, while a different id stops the old one first.
        if (activeMediaId != null && activeMediaId != mediaId) {
            stopCurrent()
        }
        activeMediaId = mediaId
        activePlayer = player
        onStopCallback = onStop
        player.start()
        applySpeed(player)
    }

    fun pause() { activePlayer?.pause() }

    fun cycleSpeed() {
        // A speed missing from the list gives index -1, which wraps to 0.5; from 2.0, index 5 also
        // wraps to 0.5.
        val idx = SPEED_OPTIONS.indexOf(currentSpeed)
        currentSpeed = SPEED_OPTIONS[(idx + 1) % SPEED_OPTIONS.size]
        activePlayer?.let { if (it.isPlaying) applySpeed(it) }
    }

    private fun applySpeed(player: MediaPlayer) {
        try {
            player.playbackParams = PlaybackParams().setSpeed(currentSpeed)
        } catch (_: Exception) {}
    }

    fun stopCurrent() {
        if (activePlayer?.isPlaying == true) activePlayer?.stop()
        onStopCallback?.invoke()
        activeMediaId = null
        activePlayer = null
        onStopCallback = null
    }
}
