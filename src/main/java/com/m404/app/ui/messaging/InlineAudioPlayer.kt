/*
 * Renders an inline Compose player for an audio message: it writes the message bytes to a cache
 * file, prepares a MediaPlayer from that file, and plays it through the shared
 * AudioPlaybackManager. Tapping play before a player exists sets a pending flag, then either asks
 * the caller for bytes or bumps a retry counter, and the preparing effect starts playback itself
 * once ready. While playing, a polling effect copies the player position into the progress state
 * every 100 ms. Another effect clears local playback state when the manager's active id moves to a
 * different clip. On disposal the player is released, and the manager is stopped only if this clip
 * was the active one.
 */
package com.m404.app.ui.messaging

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Inline audio player for audio messages.
 * Shows play/pause button, seek bar, duration and playback speed.
 */
@Composable
fun InlineAudioPlayer(
    mediaId: String,
    audioBytes: ByteArray?,
    durationSeconds: Int?,
    isOwn: Boolean,
    playbackManager: AudioPlaybackManager,
    onRequestBytes: () -> Unit,
) {
    val context = LocalContext.current

    val playColor = MaterialTheme.colorScheme.primary
    // Own messages get a solid primary circle with an onPrimary icon; other messages get a faint
    // primary tint with a primary icon.
    val iconBg = if (isOwn) playColor else playColor.copy(alpha = 0.15f)
    val iconTint = if (isOwn) MaterialTheme.colorScheme.onPrimary else playColor
    val trackColorInactive = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)
    val textColor = MaterialTheme.colorScheme.onSurface

    var isPlaying by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var currentPosMs by remember { mutableStateOf(0) }
    var totalDurationMs by remember { mutableStateOf((durationSeconds ?: 0) * 1000) }
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var showPendingPlay by remember { mutableStateOf(false) }
    // Only used as an effect key, so incrementing it reruns preparation when bytes are already
    // present but no player exists.
    var prepareAttempt by remember { mutableStateOf(0) }

    // When bytes become available, prepare player
    LaunchedEffect(audioBytes, prepareAttempt) {
        // Once a player exists, new bytes or counter changes do not rebuild it.
        if (audioBytes != null && mediaPlayer == null) {
            try {
                // The name depends only on the hash of mediaId, so repeated preparations of the
                // same clip overwrite one cache file.
                val tempFile = File(context.cacheDir, "audio_${mediaId.hashCode()}.tmp")
                tempFile.writeBytes(audioBytes)
                val mp = MediaPlayer().apply {
                    setDataSource(tempFile.absolutePath)
                    prepare()
                }
                totalDurationMs = mp.duration
                // At natural end the position goes back to zero and the manager is told to stop,
                // so the displayed time returns to the total length.
                mp.setOnCompletionListener {
                    isPlaying = false
                    progress = 0f
                    currentPosMs = 0
                    playbackManager.stopCurrent()
                }
                mediaPlayer = mp
                isLoading = false

                // Auto-start if pending
                if (showPendingPlay) {
                    showPendingPlay = false
                    // The callback given to the manager only clears isPlaying; position and
                    // progress are kept.
                    playbackManager.play(mediaId, mp) {
                        isPlaying = false
                    }
                    isPlaying = true
                }
            } catch (_: Exception) {
                // Clearing both flags shows the play icon again, and since mediaPlayer stays null
                // the next tap takes the retry path.
                isLoading = false
                showPendingPlay = false
            }
        }
    }

    // Update progress while playing
    LaunchedEffect(isPlaying) {
        // The loop rereads isPlaying each pass, so setting it false ends polling within one 100 ms
        // delay.
        while (isPlaying && isActive) {
            mediaPlayer?.let { mp ->
                try {
                    // A paused or stopped player is skipped, leaving the last progress and
                    // position on screen.
                    if (mp.isPlaying) {
                        currentPosMs = mp.currentPosition
                        // For example 4500 ms into a 9000 ms clip gives 0.5; a zero duration keeps
                        // the bar at 0 instead of dividing by zero.
                        progress = if (totalDurationMs > 0) {
                            currentPosMs.toFloat() / totalDurationMs.toFloat()
                        } else 0f
                    }
                } catch (_: Exception) {}
            }
            delay(100L)
        }
    }

    // Reset state when another clip becomes the active one
    val activeId = playbackManager.activeMediaId
    // Keyed on the id read at composition, so it reruns only when a recomposition sees a different
    // active id.
    LaunchedEffect(activeId) {
        // Only a clip that believed it was playing is reset; clips already idle are left
        // untouched.
        if (playbackManager.activeMediaId != mediaId && isPlaying) {
            isPlaying = false
            progress = 0f
            currentPosMs = 0
        }
    }

    // Cleanup
    DisposableEffect(Unit) {
        onDispose {
            // The check keeps a row that leaves the screen from stopping a different clip that is
            // currently playing.
            if (playbackManager.activeMediaId == mediaId) {
                playbackManager.stopCurrent()
            }
            // Released after the manager is stopped, so the manager is not told to stop a player
            // that is already released.
            mediaPlayer?.release()
        }
    }

    // Dragging the slider sets progress directly and seeks to progress times totalDurationMs, e.g.
    // 0.25 of 8000 ms seeks to 2000 ms; without a player only the displayed values change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Play/Pause button
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(iconBg),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the button, so further taps cannot be made while bytes are
            // being fetched or the player prepared.
            if (isLoading) {
                // Loading indicator
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = iconTint,
                    strokeWidth = 2.dp,
                )
            } else {
                IconButton(
                    onClick = {
                        val mp = mediaPlayer
                        if (mp != null) {
                            // Already loaded, toggle play/pause
                            if (isPlaying) {
                                playbackManager.pause()
                                isPlaying = false
                            } else {
                                playbackManager.play(mediaId, mp) { isPlaying = false }
                                isPlaying = true
                            }
                        } else {
                            // Need to fetch bytes first, or prepare the player again
                            isLoading = true
                            showPendingPlay = true
                            // Without bytes the caller must fetch them and the effect runs when
                            // they arrive; with bytes but no player, a previous preparation
                            // failed, so the counter is bumped to run it again.
                            if (audioBytes == null) onRequestBytes() else prepareAttempt++
                        }
                    },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Lecture",
                        modifier = Modifier.size(20.dp),
                        tint = iconTint,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.width(8.dp))

        // Progress column: bar + time + speed
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Seek bar
            Slider(
                value = progress,
                onValueChange = { newProgress ->
                    progress = newProgress
                    val seekMs = (newProgress * totalDurationMs).toInt()
                    currentPosMs = seekMs
                    mediaPlayer?.seekTo(seekMs)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp),
                colors = SliderDefaults.colors(
                    thumbColor = playColor,
                    activeTrackColor = playColor,
                    inactiveTrackColor = trackColorInactive,
                ),
            )

            // Time display + speed row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At rest at the start the total length is shown; while playing, or when paused
                // mid-clip, the current position is shown.
                Text(
                    text = formatAudioTime(if (!isPlaying && currentPosMs <= 0) totalDurationMs else currentPosMs),
                    color = textColor.copy(alpha = 0.5f),
                    fontSize = 10.sp,
                )
                // Speed control
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(playColor.copy(alpha = 0.15f))
                        .clickable { playbackManager.cycleSpeed() }
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The label reads the manager's speed, which the clickable box around it
                    // advances through cycleSpeed.
                    Text(
                        text = formatSpeed(playbackManager.currentSpeed),
                        color = playColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Speeds equal to their whole-number value print without decimals, so 1.0 gives "1x" and 2.0 gives
 * "2x", while 1.5 gives "1.5x".
 */
private fun formatSpeed(speed: Float): String {
    return when (speed) {
        speed.toLong().toFloat() -> "${speed.toInt()}x"
        else -> "${speed}x"
    }
}

/**
 * Integer division drops partial seconds: 65999 ms gives 65 s, which is 1 minute and 5 seconds,
 * formatted as "1:05".
 */
private fun formatAudioTime(ms: Int): String {
    val totalSec = ms / 1000
    val min = totalSec / 60
    val sec = totalSec % 60
    return String.format("%d:%02d", min, sec)
}
