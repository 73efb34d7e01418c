/*
 * Supplies the cluster media viewer's pieces: a remembered auto-hide state, fading wrappers for
 * the top and bottom chrome, the top bar's actions, a pager page, the caption, the thumbnail strip
 * and the page dots. The top bar offers save and share only once the current page's full bytes are
 * in mediaBytesCache. The thumbnail strip takes the thumbnail bytes first and falls back to the
 * full bytes. A page reaches the viewer's playing-video and zoom values through LambdaState, which
 * routes every read and write through the caller's lambdas.
 */
package com.m404.app.ui.messaging.components

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.messaging.DisplayMessage
import com.m404.app.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope

/** An [AutoHideState] kept across recompositions; the chrome starts visible. */
@Composable
fun rememberAutoHideState(): AutoHideState = remember { AutoHideState() }

/** The viewer's top chrome, faded in and out with [visible]. */
@Composable
fun AnimatedTopBar(visible: Boolean, content: @Composable () -> Unit) {
    // Both wrappers use the same plain fade for entering and leaving.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) { content() }
}

/** The viewer's bottom chrome, faded in and out with [visible]. */
@Composable
fun AnimatedBottomControls(visible: Boolean, content: @Composable () -> Unit) {
    // Identical to the top wrapper, so the top and bottom chrome fade together when handed the
    // same visible flag.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) { content() }
}

/**
 * The cluster viewer's top bar: "n / total", close, and for the current page save (API 29+), share
 * once its bytes are loaded, forward and the thread's gallery when the caller hands them in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ClusterMediaViewerTopBar(
    currentIndex: Int,
    totalCount: Int,
    currentMessage: DisplayMessage?,
    mediaBytesCache: Map<String, ByteArray>,
    context: Context,
    onClose: () -> Unit,
    onForward: ((DisplayMessage) -> Unit)?,
    onNavigateToGallery: (() -> Unit)?,
) {
    // A local alias for the shared icon lambdas used by the action buttons below.
    val singletons = `ComposableSingletons$ClusterMediaViewerKt`
    // Null until the current page's full media is in the cache. Save and share depend on this.
    val bytes = currentMessage?.mediaId?.let { mediaBytesCache[it] }
    val isVideo = currentMessage?.media?.type == "video"
    // The media's own MIME type wins. Without one, a video counts as "video/mp4" and anything else
    // as "image/jpeg".
    val mimeType = currentMessage?.media?.mimeType ?: if (isVideo) "video/mp4" else "image/jpeg"
    // The title counts from one: index 0 of 3 reads "1 / 3".
    TopAppBar(
        title = { Text("${currentIndex + 1} / $totalCount") },
        navigationIcon = { IconButton(onClick = onClose, content = singletons.lambda_1) },
        actions = {
            if (bytes != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Shown only with loaded bytes on API 29 (Q) or later. A video and a picture take
                // different save calls.
                IconButton(onClick = {
                    val saved = if (isVideo) saveVideoToGallery(context, bytes, mimeType) else saveImageToGallery(context, bytes, mimeType)
                    val text = when {
                        // A failed save gives the error text whatever the media type. A successful
                        // one gives the video or the picture text.
                        !saved -> R.string.media_save_error
                        isVideo -> R.string.media_video_saved
                        else -> R.string.media_saved
                    }
                    Toast.makeText(context, context.getString(text), Toast.LENGTH_SHORT).show()
                }, content = singletons.lambda_2)
            }
            if (bytes != null) {
                // Share needs only the loaded bytes, with no API level check.
                IconButton(onClick = { shareMedia(context, bytes, mimeType) }, content = singletons.lambda_3)
            }
            if (onForward != null && currentMessage != null) {
                // Appears only when the caller passes onForward and a current message exists.
                IconButton(onClick = { onForward(currentMessage) }, content = singletons.lambda_4)
            }
            if (onNavigateToGallery != null) {
                // Appears only when the caller passes a gallery route.
                IconButton(onClick = onNavigateToGallery, content = singletons.lambda_5)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent, titleContentColor = Color.White),
    )
}

/** One page of the cluster viewer, drawn by [PagerPageContent] over the viewer's own state. */
@Composable
internal fun PagerScope.ClusterMediaViewerPage(
    page: Int,
    messages: List<DisplayMessage>,
    mediaBytesCache: Map<String, ByteArray>,
    thumbnailBytesCache: Map<String, ByteArray>,
    downloadProgress: Map<String, Int>,
    onRequestMedia: (DisplayMessage) -> Unit,
    autoHide: AutoHideState,
    pagerState: PagerState,
    playingVideoMessage: () -> DisplayMessage?,
    onPlayingVideoChanged: (DisplayMessage?) -> Unit,
    isCurrentPageZoomed: () -> Boolean,
    onZoomChanged: (Boolean) -> Unit,
) {
    // The two LambdaState values let PagerPageContent treat the viewer's playing-video and zoom
    // values as MutableState.
    PagerPageContent(
        messages, page, pagerState, mediaBytesCache, thumbnailBytesCache, downloadProgress, onRequestMedia, autoHide,
        remember { LambdaState(playingVideoMessage, onPlayingVideoChanged) },
        remember { LambdaState(isCurrentPageZoomed, onZoomChanged) },
    )
}

/** A [MutableState] whose reads and writes go through the viewer's lambdas. */
private class LambdaState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * Holds no value of its own: each get calls read and each set calls write.
     */
    override var value: T
        get() = read()
        set(v) = write(v)
    /**
     * These let the state be destructured as val (value, setValue) = state, as with Compose's own
     * MutableState.
     */
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = write
}

/** The cluster viewer's bottom: caption, thumbnail strip and page dots. */
@Composable
internal fun ClusterMediaViewerBottomControls(
    messages: List<DisplayMessage>,
    pagerState: PagerState,
    thumbnailBytesCache: Map<String, ByteArray>,
    mediaBytesCache: Map<String, ByteArray>,
    scope: CoroutineScope,
) {
    // Passes its arguments through to PagerOverlayContent in the same order.
    PagerOverlayContent(messages, pagerState, thumbnailBytesCache, mediaBytesCache, scope)
}

/** The current page's caption over the bottom of the viewer; nothing when [caption] is null. */
@Composable
internal fun CaptionOverlay(caption: String?) {
    // Only null hides the caption. An empty string still lays out a padded Text.
    if (caption != null) {
        Text(caption, color = Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.sm))
    }
}

/** One thumbnail of the strip: the thumbnail (or full) bytes, a camera for a video without them; the current one is framed. */
@Composable
internal fun ThumbnailStripItem(
    index: Int,
    messages: List<DisplayMessage>,
    currentIndex: Int,
    onSelect: (Int) -> Unit,
    allMessages: List<DisplayMessage>,
    mediaBytesCache: Map<String, ByteArray>,
    thumbnailBytesCache: Map<String, ByteArray>,
) {
    // index has to be valid for messages.
    val message = messages[index]
    // The gap after an item is measured against allMessages: with 4 there, index 3 gets 0 dp and
    // the others get Spacing.xs.
    MediaThumbnailBox(
        bytes = message.mediaId?.let { thumbnailBytesCache[it] ?: mediaBytesCache[it] },
        isVideo = message.media?.type == "video",
        isSelected = index == currentIndex,
        onClick = { onSelect(index) },
        modifier = Modifier.padding(end = if (index < allMessages.size - 1) Spacing.xs else 0.dp),
    )
}

/** A 48 dp thumbnail of [bytes], framed when [isSelected]; a camera for a video without bytes. Shared by the viewers' strips. */
@Composable
internal fun MediaThumbnailBox(bytes: ByteArray?, isVideo: Boolean, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Decoded once for each byte array. Bytes that BitmapFactory cannot decode give null, which
    // falls through to the branches below.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(shape)
            .border(2.dp, if (isSelected) Color.White else Color.Transparent, shape)
            .background(Color.DarkGray)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A decoded bitmap wins. A video without one shows a dimmed camera. Anything else leaves
        // the grey box empty.
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
        } else if (isVideo) {
            Icon(Icons.Default.Videocam, contentDescription = null, tint = Color.White.copy(alpha = 0.6f))
        }
    }
}

/** A row of [count] dots, the one at [currentIndex] lit. */
@Composable
fun PageIndicatorDots(count: Int, currentIndex: Int) {
    // Dots are centred in the full width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.sm),
        horizontalArrangement = Arrangement.Center,
    ) {
        // The lit dot is larger and fully opaque. A currentIndex outside 0 until count lights
        // none.
        repeat(count) { i ->
            Box(
                Modifier.padding(horizontal = 3.dp).size(if (i == currentIndex) 8.dp else 6.dp)
                    .background(Color.White.copy(alpha = if (i == currentIndex) 1f else 0.4f), CircleShape),
            )
        }
    }
}
