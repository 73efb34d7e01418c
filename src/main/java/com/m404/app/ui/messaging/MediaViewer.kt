/*
 * Shows a downloaded message attachment full screen, or pages through a thread's attachments.
 * MediaViewer shows a spinner, an error text or one renderer chosen by mediaType. Images are
 * decoded from the bytes into a zoomable view: zooming turns off the swipe-to-dismiss gesture, and
 * a tap shows or hides the top bar. Audio is written to a temporary cache file, prepared in a
 * MediaPlayer and polled every 200 ms while playing. MediaGalleryViewer shares one dismiss state,
 * one auto-hide state and one zoom flag across all pager pages, and resets the zoom flag and the
 * bars on each page change.
 */
package com.m404.app.ui.messaging

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.messaging.components.AnimatedBottomControls
import com.m404.app.ui.messaging.components.AnimatedTopBar
import com.m404.app.ui.messaging.components.rememberAutoHideState
import com.m404.app.ui.messaging.components.rememberViewerDismissState
import com.m404.app.ui.messaging.components.viewerDismissGesture
import com.m404.app.ui.messaging.components.ZoomableImage
import kotlinx.coroutines.delay
import java.io.File

/**
 * Media viewer for a single image, video or audio attachment.
 */
@Composable
fun MediaViewer(
    mediaType: String,
    mediaBytes: ByteArray?,
    mimeType: String,
    isLoading: Boolean = false,
    downloadProgress: Int = 0,
    onClose: () -> Unit,
    onForward: (() -> Unit)? = null,
) {
    // dismissState sets both the Scaffold background alpha and the dismiss gesture, and autoHide
    // sets the top bar's visibility. Only the image viewer's zoom callback writes isZoomed.
    val dismissState = rememberViewerDismissState()
    val autoHide = rememberAutoHideState()
    val isZoomed = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val view = LocalView.current

    // The type is matched as a plain string. Any value other than "image", "video" or "audio"
    // reaches the preview-unavailable text in the when below. Here isImage and isVideo are only
    // passed to the top bar.
    val isImage = mediaType == "image"
    val isVideo = mediaType == "video"

    // The dismiss gesture on the content box is enabled only while isZoomed is false, so panning a
    // zoomed image is not read as a dismiss swipe.
    Scaffold(
        topBar = {
            AnimatedTopBar(visible = autoHide.visible) {
                MediaViewerTopBar(dismissState, isImage, isVideo, mediaBytes, context, mimeType, mediaType, onForward, onClose)
            }
        },
        containerColor = Color.Black.copy(alpha = dismissState.backgroundAlpha),
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .viewerDismissGesture(dismissState, !isZoomed.value, onClose, view),
            contentAlignment = Alignment.Center,
        ) {
            // Loading is checked before mediaBytes, so the spinner is shown even if bytes are
            // already present while isLoading is still true.
            if (isLoading) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // downloadProgress is read as a percent, and 0 means unknown and gives an
                    // indeterminate spinner. For example, 45 becomes progress 0.45 and the percent
                    // text.
                    if (downloadProgress > 0) {
                        CircularProgressIndicator(progress = { downloadProgress / 100f }, color = Color.White)
                    } else {
                        CircularProgressIndicator(color = Color.White)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = if (downloadProgress > 0)
                            stringResource(R.string.video_downloading_percent, downloadProgress)
                        else
                            stringResource(R.string.loading),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                    )
                }
            } else if (mediaBytes != null) {
                // Only the image branch wires callbacks. Video and audio never change isZoomed, so
                // the dismiss gesture stays enabled and the top bar keeps its current auto-hide
                // state.
                when (mediaType) {
                    "video" -> VideoPlayerScreen(mediaBytes = mediaBytes, mimeType = mimeType, onClose = onClose)
                    "image" -> ImageViewer(mediaBytes, onZoomChanged = { isZoomed.value = it }, onTap = { autoHide.toggle() })
                    "audio" -> AudioPlayerView(mediaBytes, mimeType)
                    else -> Text(stringResource(R.string.media_preview_unavailable), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                }
            } else {
                // Reached when loading has finished but no bytes arrived.
                Text(stringResource(R.string.media_load_error), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun ImageViewer(bytes: ByteArray, onZoomChanged: ((Boolean) -> Unit)? = null, onTap: (() -> Unit)? = null) {
    // Decoding is keyed on the bytes array and repeats only when a different array is passed.
    // decodeByteArray returns null for data it cannot decode, which leads to the decode-error text
    // below.
    val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    if (bitmap != null) {
        ZoomableImage(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = stringResource(R.string.gallery_type_image),
            modifier = Modifier.fillMaxSize(),
            onZoomChanged = onZoomChanged,
            onTap = onTap,
        )
    } else {
        Text(stringResource(R.string.media_decode_error), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
    }
}

@Composable
private fun AudioPlayerView(bytes: ByteArray, mimeType: String) {
    val context = LocalContext.current
    val isPlaying = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    val currentPos = remember { mutableIntStateOf(0) }
    val duration = remember { mutableIntStateOf(0) }
    val isSeeking = remember { mutableStateOf(false) }
    val speed = remember { mutableFloatStateOf(1f) }
    val speedOptions = AudioPlaybackManager.SPEED_OPTIONS

    // The player is built once per bytes array. The bytes go to a cache file whose name carries
    // the current time in milliseconds, and the player is given that path and prepared
    // synchronously. The file is deleted in finally on both the success and the failure path. On
    // any exception the partly built player is released and the result is null, which leads to the
    // audio-error text.
    val player = remember(bytes) {
        var created: MediaPlayer? = null
        val tmpFile = File(context.cacheDir, "audio_playback_${System.currentTimeMillis()}.tmp")
        try {
            tmpFile.writeBytes(bytes)
            MediaPlayer().apply {
                // created is assigned before setDataSource, so the catch can release the player if
                // setDataSource or prepare throws.
                created = this
                setDataSource(tmpFile.absolutePath)
                prepare()
            }
        } catch (_: Exception) { created?.release(); null } finally { tmpFile.delete() }
    }

    // The duration is read once per player, in milliseconds, and feeds both the progress fraction
    // and the right-hand time label.
    LaunchedEffect(player) {
        player?.let { duration.intValue = it.duration }
    }

    // The effect restarts each time isPlaying flips. The loop ends when isPlaying turns false or
    // the effect is cancelled. Updates are skipped while the user drags the slider, so the thumb
    // is not pulled back. Example: position 15000 of duration 60000 gives progress 0.25.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value && player != null) {
            if (!isSeeking.value) {
                currentPos.intValue = player.currentPosition
                progress.floatValue = if (duration.intValue > 0) currentPos.intValue.toFloat() / duration.intValue.toFloat() else 0f
            }
            delay(200)
        }
    }

    // On completion the UI returns to the start. onDispose stops and releases the player when the
    // player changes, for example with new bytes, or when the view leaves composition.
    DisposableEffect(player) {
        val completionListener = MediaPlayer.OnCompletionListener {
            isPlaying.value = false
            progress.floatValue = 0f
            currentPos.intValue = 0
        }
        player?.setOnCompletionListener(completionListener)
        onDispose {
            player?.stop()
            player?.release()
        }
    }

    val colorScheme = MaterialTheme.colorScheme

    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (player == null) {
            Text(stringResource(R.string.media_audio_error), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        } else {
            IconButton(
                onClick = {
                    if (isPlaying.value) {
                        player.pause()
                        isPlaying.value = false
                    } else {
                        // Playback params are set again right after each start, so the chosen
                        // speed holds after a pause. A failure is ignored, and playback goes on at
                        // the player's current rate.
                        player.start()
                        try {
                            player.playbackParams = PlaybackParams().setSpeed(speed.floatValue)
                        } catch (_: Exception) {}
                        isPlaying.value = true
                    }
                },
                modifier = Modifier.size(64.dp).background(colorScheme.primary, CircleShape),
            ) {
                Icon(
                    if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = stringResource(if (isPlaying.value) R.string.media_pause else R.string.media_play),
                    modifier = Modifier.size(32.dp),
                    tint = Color.White,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Скорость — кликабельная
            Box(
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(colorScheme.primary.copy(alpha = 0.15f))
                    .clickable {
                        // Moves to the next option and wraps at the end. If the current speed is
                        // not in the list, indexOf returns -1, and (-1 + 1) % size picks the first
                        // option. While paused, the new speed is only stored and takes effect at
                        // the next start.
                        val idx = speedOptions.indexOf(speed.floatValue)
                        speed.floatValue = speedOptions[(idx + 1) % speedOptions.size]
                        if (isPlaying.value) {
                            try { player.playbackParams = PlaybackParams().setSpeed(speed.floatValue) } catch (_: Exception) {}
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                val speedVal = speed.floatValue
                // Whole-number speeds drop the decimal, so 2.0 is shown as "2x" and 1.5 as "1.5x".
                val speedLabelText = if (speedVal == speedVal.toLong().toFloat()) "${speedVal.toInt()}x" else "${speedVal}x"
                Text(speedLabelText, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // While dragging, only the UI state changes, and the seek happens once when the drag
            // ends. The target position is the fraction times the duration, so 0.5 of 60000 ms
            // seeks to 30000.
            Slider(
                value = progress.floatValue,
                onValueChange = { isSeeking.value = true; progress.floatValue = it; currentPos.intValue = (it * duration.intValue).toInt() },
                modifier = Modifier.fillMaxWidth(),
                onValueChangeFinished = { player.seekTo(currentPos.intValue); isSeeking.value = false },
            )

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(formatMs(currentPos.intValue), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                Text(formatMs(duration.intValue), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            }

            Spacer(modifier = Modifier.height(8.dp))
            Text(stringResource(R.string.thread_voice_message), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        }
    }
}

/**
 * Drops partial seconds and does not split out hours. For example, 125000 ms is 125 s and shows as
 * "2:05", and 3725000 ms shows as "62:05".
 */
private fun formatMs(ms: Int): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

// ═══════════════════════════════════════════════════════════════
// Media Gallery Viewer — вложения треда в HorizontalPager
// ═══════════════════════════════════════════════════════════════

@Composable
fun MediaGalleryViewer(
    items: List<GalleryItem>,
    initialPage: Int,
    onClose: () -> Unit,
    onLoadThumbnail: (String) -> Unit,
    thumbnailCache: Map<String, ByteArray>,
) {
    // A system back press closes the gallery directly.
    BackHandler(onBack = onClose)

    // pageCount is a lambda reading items.size, so the pager follows the current list length.
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { items.size })
    val dismissState = rememberViewerDismissState()
    val autoHide = rememberAutoHideState()
    // One zoom flag serves all pages. Only the current page's zoom should decide whether the
    // dismiss gesture is enabled.
    val isCurrentPageZoomed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val view = LocalView.current

    // Сбрасываем зум и autoHide при смене страницы
    LaunchedEffect(pagerState.currentPage) {
        // Keyed on currentPage, so moving to another page clears the previous page's zoom and
        // shows the bars again.
        isCurrentPageZoomed.value = false
        autoHide.show()
    }

    // The dismiss gesture covers the whole column, bottom controls included, and is enabled only
    // while the current page is not zoomed.
    Scaffold(
        topBar = {
            AnimatedTopBar(visible = autoHide.visible) {
                MediaGalleryTopBarContent(dismissState, pagerState, items, onClose)
            }
        },
        containerColor = Color.Black.copy(alpha = dismissState.backgroundAlpha),
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).viewerDismissGesture(dismissState, !isCurrentPageZoomed.value, onClose, view),
            horizontalAlignment = Alignment.Start,
        ) {
            // Content pager
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) { page ->
                MediaGalleryPage(
                    items = items,
                    thumbnailCache = thumbnailCache,
                    onLoadThumbnail = onLoadThumbnail,
                    pagerState = pagerState,
                    autoHide = autoHide,
                    isCurrentPageZoomed = isCurrentPageZoomed,
                    page = page,
                )
            }

            // Bottom navigation
            AnimatedBottomControls(visible = autoHide.visible) {
                // The scope comes from rememberCoroutineScope, so any coroutine the controls
                // launch in it is cancelled when the gallery leaves composition.
                MediaGalleryBottomControls(
                    items = items,
                    thumbnailCache = thumbnailCache,
                    pagerState = pagerState,
                    scope = scope,
                )
            }
        }
    }
}
