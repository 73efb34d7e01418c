/*
 * Copies ExoPlayer events into Compose state. The playing flag follows each change, the total
 * duration is set when the player reaches STATE_READY, and the buffering flag is recomputed on
 * each playback-state change.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerScreenExoPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val totalDurationState: MutableLongState,
    private val isBufferingState: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            // An unknown duration is reported as a negative constant, so clamping stores 0
            // instead.
            totalDurationState.longValue = player.duration.coerceAtLeast(0L)
        }
        // Any state other than STATE_BUFFERING, including READY and ENDED, sets the flag to false.
        isBufferingState.value = playbackState == Player.STATE_BUFFERING
    }
}
