/*
 * Plays a video message full screen from bytes already held in memory. Once the bytes arrive, they
 * are written to a new file in the app's cache directory, and an ExoPlayer is built on that file.
 * It starts playing as soon as it is ready. A listener fed by the player writes the playing,
 * duration and buffering states. A polling loop copies the player's position into the seek bar
 * while it plays. The controls act on the player directly, and the close button is shown in every
 * state.
 */
package com.m404.app.ui.messaging

import android.net.Uri
import android.view.SurfaceView
import android.webkit.MimeTypeMap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.m404.app.R
import java.io.File
import kotlinx.coroutines.delay

/**
 * Full-screen player of a video message: the decrypted bytes go to a cache file that an ExoPlayer
 * plays on a surface, with play/pause, 10 s back and forward, a seek bar and close. While the bytes
 * are still downloading ([mediaBytes] null) it shows a spinner; while the player buffers, a bar.
 */
@Composable
fun VideoPlayerScreen(mediaBytes: ByteArray?, mimeType: String, onClose: () -> Unit) {
    // The player and the state values below are all remembered, so they survive recomposition.
    val context = LocalContext.current
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val totalDuration = remember { mutableLongStateOf(0L) }
    val position = remember { mutableLongStateOf(0L) }

    // Keyed on mediaBytes: when the bytes go from null to loaded, the effect runs again and builds
    // the player. While the bytes are null, nothing is built.
    DisposableEffect(mediaBytes) {
        if (mediaBytes != null) {
            // Falls back to "mp4" when the MIME type has no known extension.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "mp4"
            // The timestamp in the name gives each playback its own file.
            val file = File(context.cacheDir, "video_play_${System.currentTimeMillis()}.$extension")
            file.writeBytes(mediaBytes)
            playerState.value = ExoPlayer.Builder(context).build().apply {
                // isPlaying, totalDuration and isBuffering are written nowhere else in this file,
                // so the play icon, the seek bar's range and the buffering bar depend on this
                // listener.
                addListener(VideoPlayerScreenExoPlayerListener(isPlaying, this, totalDuration, isBuffering))
                setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                prepare()
                playWhenReady = true
            }
        }
        // The effect's dispose result runs when mediaBytes changes or the screen leaves
        // composition, and it receives the context and the player state.
        VideoPlayerScreenOnDisposeResult(context, playerState)
    }

    // The seek bar follows the playing position twice a second.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            playerState.value?.let { position.longValue = it.currentPosition }
            delay(500)
        }
    }

    // Read once per composition. The surface below appears on the first composition after the
    // player exists.
    val player = playerState.value
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (player != null) {
            // The factory runs once and attaches its SurfaceView to the player that existed at
            // that time.
            AndroidView(
                factory = { SurfaceView(it).also { surface -> player.setVideoSurfaceView(surface) } },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Shows the spinner only while the bytes are missing. The playback controls need the
        // bytes.
        if (mediaBytes == null) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        } else {
            val rewindLabel = stringResource(R.string.video_rewind)
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clamped at zero: from 4 000 ms, a rewind goes to 0, not to -6 000.
                IconButton(onClick = { player?.let { it.seekTo((it.currentPosition - 10_000).coerceAtLeast(0)) } }) {
                    Icon(Icons.Default.FastRewind, rewindLabel, Modifier.size(36.dp), Color.White)
                }
                IconButton(onClick = { player?.let { if (it.isPlaying) it.pause() else it.play() } }) {
                    VideoPlayerScreenPlayPauseIcon(isPlaying)
                }
                // Moves forward by 10 000 ms from the current position. This side has no clamp in
                // this code.
                IconButton(
                    onClick = { player?.let { it.seekTo(it.currentPosition + 10_000) } },
                    content = `ComposableSingletons$VideoPlayerScreenKt`.lambda_1,
                )
            }
            Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp)) {
                // The guard on total avoids dividing by zero before the duration is known.
                // Position 30 000 of 120 000 gives 0.25.
                val total = totalDuration.longValue
                if (isBuffering.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color.White)
                // When dragged, the fraction is turned back into milliseconds: 0.5 of 120 000
                // seeks to 60 000. The position is set first, so the bar does not jump back before
                // the next poll.
                Slider(
                    value = if (total > 0) (position.longValue.toFloat() / total).coerceIn(0f, 1f) else 0f,
                    onValueChange = { fraction ->
                        position.longValue = (fraction * total).toLong()
                        player?.seekTo(position.longValue)
                    },
                )
                Text("${formatVideoTime(position.longValue)} / ${formatVideoTime(total)}", color = Color.White)
            }
        }
        // Drawn last, so it sits above the surface and the controls.
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            content = `ComposableSingletons$VideoPlayerScreenKt`.lambda_2,
        )
    }
}

/** 75 500 ms gives "1:15". */
private fun formatVideoTime(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
