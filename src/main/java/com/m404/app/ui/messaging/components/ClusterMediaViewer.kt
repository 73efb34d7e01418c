/*
 * Shows a cluster of message media as a full-screen horizontal pager with overlay bars,
 * drag-to-dismiss and a full-screen video overlay. ClusterMediaViewer owns the shared state (the
 * video being played, the current page's zoom flag, dismiss progress and chrome visibility) and
 * passes getters and setters for it down to each page. Whenever the current page changes it resets
 * zoom, shows the chrome and asks the caller to fetch full media for that page and its two
 * neighbours. ThumbnailStrip, VideoPageContent and ImagePageContent render from whichever bytes
 * the caches hold. They fall back from full-resolution bytes to the thumbnail to a spinner that
 * shows a percentage once progress is above zero.
 */
package com.m404.app.ui.messaging.components

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.messaging.DisplayMessage
import com.m404.app.ui.messaging.VideoPlayerScreen
import com.m404.app.ui.theme.Spacing

/**
 * Full-screen navigable media viewer with swipe, thumbnail strip, tap-to-toggle-chrome
 * and drag-to-dismiss.
 *
 * Orchestrates sub-components:
 * - [ViewerDismissState]/[viewerDismissGesture] for drag-to-dismiss
 * - [AutoHideState] for auto-hiding chrome
 * - [ClusterMediaViewerTopBar]/[ClusterMediaViewerBottomControls] for overlay bars
 * - [ClusterMediaViewerPage] for per-page media rendering
 *
 * @param messages All messages in the cluster to display
 * @param initialPage The initial page index
 * @param mediaBytesCache Full-resolution media bytes keyed by mediaId
 * @param thumbnailBytesCache Thumbnail bytes
 * @param downloadProgress Per-message download progress (0-100)
 * @param onRequestMedia Request to fetch full media for the given message
 * @param onClose Called when viewer should close
 * @param onForward Callback to forward a message (passed to top bar)
 * @param onNavigateToGallery Callback to navigate to gallery screen
 */
@Composable
fun ClusterMediaViewer(
    messages: List<DisplayMessage>,
    initialPage: Int,
    mediaBytesCache: Map<String, ByteArray>,
    thumbnailBytesCache: Map<String, ByteArray>,
    downloadProgress: Map<String, Int>,
    onRequestMedia: (DisplayMessage) -> Unit,
    onClose: () -> Unit,
    onForward: ((DisplayMessage) -> Unit)? = null,
    onNavigateToGallery: (() -> Unit)? = null,
) {
    // Non-null while the full-screen video overlay is shown. Pages set it through
    // onPlayingVideoChanged, and back press or the player's own close clears it.
    var playingVideoMessage by remember { mutableStateOf<DisplayMessage?>(null) }
    // Pages report this through onZoomChanged. While it is true the dismiss gesture is disabled,
    // so dragging a zoomed image pans it instead of closing the viewer.
    var isCurrentPageZoomed by remember { mutableStateOf(false) }
    val dismissState = rememberViewerDismissState()
    val autoHide = rememberAutoHideState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current

    // Back is handled in two stages: with a video playing it only closes the overlay, and the next
    // back press calls onClose.
    BackHandler {
        if (playingVideoMessage != null) {
            playingVideoMessage = null
        } else {
            onClose()
        }
    }

    // The start page is clamped into range: 7 with 3 messages gives 2, and -1 gives 0. For an
    // empty list the upper bound -1 is raised to 0, because coerceIn throws when min exceeds max.
    // pageCount is a lambda, so the pager reads messages.size afresh.
    val pagerState = rememberPagerState(
        initialPage = initialPage.coerceIn(0, (messages.size - 1).coerceAtLeast(0)),
        pageCount = { messages.size },
    )

    // Reset zoom, show chrome, and request media when page changes
    LaunchedEffect(pagerState.currentPage) {
        // Runs again each time currentPage changes, so a zoom left on one page does not block
        // dismissal on the next.
        isCurrentPageZoomed = false
        autoHide.show()

        // Request media for current and adjacent pages
        val currentIdx = pagerState.currentPage
        // Prefetch window of three: on page 4 it checks indices 3, 4 and 5, and on page 0 index -1
        // falls outside messages.indices and is skipped. Messages without a mediaId, or whose
        // bytes are already in mediaBytesCache, are not requested.
        for (offset in -1..1) {
            val idx = currentIdx + offset
            if (idx in messages.indices) {
                val msg = messages[idx]
                if (msg.mediaId != null && !mediaBytesCache.containsKey(msg.mediaId)) {
                    onRequestMedia(msg)
                }
            }
        }
    }

    // The outer Box exists so the video overlay below can stack over the whole Scaffold, top bar
    // included.
    Box(modifier = Modifier.fillMaxSize()) {
        // The container's black fades with dismissState.backgroundAlpha as the user drags,
        // revealing what lies underneath.
        Scaffold(
            topBar = {
                AnimatedTopBar(visible = autoHide.visible) {
                    ClusterMediaViewerTopBar(
                        currentIndex = pagerState.currentPage,
                        totalCount = messages.size,
                        currentMessage = messages.getOrNull(pagerState.currentPage),
                        mediaBytesCache = mediaBytesCache,
                        context = context,
                        onClose = onClose,
                        onForward = onForward,
                        onNavigateToGallery = onNavigateToGallery,
                    )
                }
            },
            containerColor = Color.Black.copy(alpha = dismissState.backgroundAlpha),
        ) { scaffoldPadding ->
            val verticalDragModifier = Modifier.viewerDismissGesture(
                state = dismissState,
                enabled = !isCurrentPageZoomed,
                onDismiss = onClose,
                view = view,
            )

            // The dismiss gesture sits on the Column, so a vertical drag on either the pager or
            // the bottom controls can close the viewer.
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(scaffoldPadding)
                    .then(verticalDragModifier),
            ) {
                // Media pager — fills available space above bottom controls
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) { page ->
                    ClusterMediaViewerPage(
                        page = page,
                        messages = messages,
                        mediaBytesCache = mediaBytesCache,
                        thumbnailBytesCache = thumbnailBytesCache,
                        downloadProgress = downloadProgress,
                        onRequestMedia = onRequestMedia,
                        autoHide = autoHide,
                        pagerState = pagerState,
                        playingVideoMessage = { playingVideoMessage },
                        onPlayingVideoChanged = { playingVideoMessage = it },
                        isCurrentPageZoomed = { isCurrentPageZoomed },
                        onZoomChanged = { isCurrentPageZoomed = it },
                    )
                }

                // Bottom controls, shown while the chrome is visible
                AnimatedBottomControls(visible = autoHide.visible) {
                    // Gets the pager state and the coroutine scope remembered at the top, so the
                    // controls can act on the same pager the page content uses.
                    ClusterMediaViewerBottomControls(
                        messages = messages,
                        pagerState = pagerState,
                        thumbnailBytesCache = thumbnailBytesCache,
                        mediaBytesCache = mediaBytesCache,
                        scope = scope,
                    )
                }
            }
        }

        // Fullscreen video player overlay
        playingVideoMessage?.let { videoMsg ->
            val videoBytes = videoMsg.mediaId?.let { mediaBytesCache[it] }
            // Drawn last inside the outer Box and filled opaque black, so it hides the pager and
            // bars while the video plays.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            ) {
                // videoBytes is null when the bytes are not in mediaBytesCache and is passed on as
                // is. The MIME type falls back to "video/mp4" when the message has no media or no
                // type.
                VideoPlayerScreen(
                    mediaBytes = videoBytes,
                    mimeType = videoMsg.media?.mimeType ?: "video/mp4",
                    onClose = { playingVideoMessage = null },
                )
            }
        }
    }
}

/**
 * Thumbnail strip at the bottom of the viewer for quick page navigation.
 * Shows small thumbnails of all media items.
 */
@Composable
internal fun ThumbnailStrip(
    messages: List<DisplayMessage>,
    currentIndex: Int,
    mediaBytesCache: Map<String, ByteArray>,
    thumbnailBytesCache: Map<String, ByteArray>,
    onSelect: (Int) -> Unit,
) {
    // Items are centred, so a short cluster sits in the middle of the strip rather than at the
    // start.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.sm),
        contentPadding = PaddingValues(horizontal = Spacing.md),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
    ) {
        // One item per message. The same list is passed both as messages and as allMessages.
        items(messages.size) { index ->
            ThumbnailStripItem(
                index = index,
                messages = messages,
                currentIndex = currentIndex,
                onSelect = onSelect,
                allMessages = messages,
                mediaBytesCache = mediaBytesCache,
                thumbnailBytesCache = thumbnailBytesCache,
            )
        }
    }
}

/**
 * Video page content: the thumbnail with a play button once the video bytes are available,
 * otherwise a download indicator. Tapping plays the video when it is available.
 */
@Composable
internal fun VideoPageContent(
    thumbnailBytes: ByteArray?,
    mediaBytes: ByteArray?,
    progress: Int,
    onPlay: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // The thumbnail is decoded again only when the thumbnailBytes reference changes.
    // decodeByteArray returns null for bytes it cannot decode, and the Videocam icon is then shown
    // instead.
    val thumbBitmap = remember(thumbnailBytes) {
        thumbnailBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable {
                // onClick runs on every tap; onPlay is called only once the full bytes exist. A
                // tap during download therefore only reaches onClick.
                onClick?.invoke()
                if (mediaBytes != null) {
                    onPlay()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Thumbnail background
        if (thumbBitmap != null) {
            Image(
                bitmap = thumbBitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.gallery_type_video),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                imageVector = Icons.Default.Videocam,
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                tint = Color.White.copy(alpha = 0.4f),
            )
        }

        // Center overlay: play button or loading spinner
        if (mediaBytes != null) {
            // Video ready — show play button
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(Color.Black.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 2dp start padding nudges the play glyph right inside its 72dp circle.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = stringResource(R.string.media_play),
                    modifier = Modifier
                        .size(40.dp)
                        .padding(start = 2.dp),
                    tint = Color.White,
                )
            }
        } else {
            // Video not yet downloaded — show loading with percentage
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(Color.Black.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A progress of 0 gives an indeterminate spinner with no text. A value of, for
                // example, 45 draws the arc at 0.45 and the label "45%".
                if (progress > 0) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            progress = { progress / 100f },
                            modifier = Modifier.size(36.dp),
                            color = Color.White,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "$progress%",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Image page content — shows thumbnail first, upgrades to full-res when available.
 * Supports pinch-to-zoom via [ZoomableImage].
 */
@Composable
internal fun ImagePageContent(
    fullBytes: ByteArray?,
    thumbBytes: ByteArray?,
    progress: Int,
    onZoomChanged: ((Boolean) -> Unit)? = null,
    onTap: (() -> Unit)? = null,
) {
    // Use full bytes if available, otherwise show thumbnail as placeholder
    val displayBytes = fullBytes ?: thumbBytes

    // Full bytes win over the thumbnail. The spinner and scrim further down are drawn only while
    // fullBytes is still null.
    if (displayBytes != null) {
        // Keyed on the byte array, so moving from thumbnail to full bytes triggers a new decode.
        // The decode runs during composition.
        val bitmap = remember(displayBytes) {
            BitmapFactory.decodeByteArray(displayBytes, 0, displayBytes.size)
        }
        // A null bitmap means the bytes could not be decoded, and the error text replaces the
        // image.
        if (bitmap != null) {
            Box(modifier = Modifier.fillMaxSize()) {
                ZoomableImage(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.gallery_type_image),
                    modifier = Modifier.fillMaxSize(),
                    onZoomChanged = onZoomChanged,
                    onTap = onTap,
                )
                // Show loading indicator if still loading full res but showing thumbnail
                if (fullBytes == null) {
                    // A 30% black scrim over the thumbnail marks it as a placeholder while the
                    // full image downloads.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.3f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Same progress rule as the video page: above 0 gives a determinate arc
                        // and a percentage, otherwise an indeterminate spinner.
                        if (progress > 0) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(
                                    progress = { progress / 100f },
                                    color = Color.White,
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "$progress%",
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 14.sp,
                                )
                            }
                        } else {
                            CircularProgressIndicator(color = Color.White)
                        }
                    }
                }
            }
        } else {
            Text(
                text = stringResource(R.string.media_decode_error),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
            )
        }
    } else {
        // No bytes at all — show loading
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no bytes at all, positive progress uses the formatted downloading string, which
            // takes the percentage as its argument.
            if (progress > 0) {
                CircularProgressIndicator(
                    progress = { progress / 100f },
                    color = Color.White,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.video_downloading_percent, progress),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                )
            } else {
                // Progress 0 gives an indeterminate spinner with a generic loading label.
                CircularProgressIndicator(color = Color.White)
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.loading),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                )
            }
        }
    }
}
