/*
 * Renders one page of the media gallery pager and picks a video or image view from the message's
 * media type. The full bytes and thumbnail bytes are looked up by mediaId in the two caches, and
 * download progress defaults to 0 when no entry exists. A tap on either view toggles the shared
 * AutoHideState. Playing a video either stores the message in playingVideoMessage or calls
 * onRequestMedia. Image zoom changes are written to the shared zoom flag only for the page the
 * pager currently shows.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.m404.app.ui.messaging.DisplayMessage

/**
 * Renders the image or video content for a single page in the media gallery pager.
 */
@Composable
internal fun PagerScope.PagerPageContent(
    messages: List<DisplayMessage>,
    page: Int,
    pagerState: PagerState,
    mediaBytesCache: Map<String, ByteArray>,
    thumbnailBytesCache: Map<String, ByteArray>,
    downloadProgress: Map<String, Int>,
    onRequestMedia: (DisplayMessage) -> Unit,
    autoHide: AutoHideState,
    playingVideoMessage: MutableState<DisplayMessage?>,
    currentPageZoomed: MutableState<Boolean>,
) {
    // The currentPageZoomed argument is passed on as isCurrentPageZoomed, so the page writes its
    // zoom state into the caller's MutableState.
    PagerPageContent(
        messages = messages,
        mediaBytesCache = mediaBytesCache,
        thumbnailBytesCache = thumbnailBytesCache,
        downloadProgress = downloadProgress,
        onRequestMedia = onRequestMedia,
        autoHide = autoHide,
        pagerState = pagerState,
        playingVideoMessage = playingVideoMessage,
        isCurrentPageZoomed = currentPageZoomed
    ).invoke(
    page = page
    )
}

private class PagerPageContent(
    private val messages: List<DisplayMessage>,
    private val mediaBytesCache: Map<String, ByteArray>,
    private val thumbnailBytesCache: Map<String, ByteArray>,
    private val downloadProgress: Map<String, Int>,
    private val onRequestMedia: (DisplayMessage) -> Unit,
    private val autoHide: AutoHideState,
    private val pagerState: PagerState,
    private val playingVideoMessage: MutableState<DisplayMessage?>,
    private val isCurrentPageZoomed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(page: Int) {
        // page must be a valid index into messages, or this lookup throws.
        val message = messages[page]
        // A message with no mediaId, or one that is not yet cached, gives null bytes. The views
        // treat that as not downloaded.
        val bytes = message.mediaId?.let { mediaBytesCache[it] }
        val thumbBytes = message.mediaId?.let { thumbnailBytesCache[it] }
        // Only the exact type string "video" selects the video view. Any other type, or null
        // media, falls through to the image view.
        val isVideo = message.media?.type == "video"
        // With no recorded progress for this mediaId, or no mediaId at all, progress is 0.
        val progress = message.mediaId?.let { downloadProgress[it] } ?: 0

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            if (isVideo) {
                // Play directly once the bytes are cached, otherwise ask for the download.
                val onPlay: () -> Unit = remember(bytes, message, onRequestMedia) {
                    {
                        // bytes is one of the remember keys, so the callback is rebuilt when the
                        // cache entry arrives. A later tap then plays the video instead of asking
                        // for the download again.
                        if (bytes != null) {
                            playingVideoMessage.value = message
                        } else {
                            onRequestMedia(message)
                        }
                    }
                }
                // The callback is keyed only on autoHide, so it stays stable across page and byte
                // changes.
                val onToggle: () -> Unit = remember(autoHide) { { autoHide.toggle() } }
                VideoPageContent(
                    thumbnailBytes = thumbBytes,
                    mediaBytes = bytes,
                    progress = progress,
                    onPlay = onPlay,
                    onClick = onToggle,
                )
            } else {
                // Only the visible page reports its zoom state.
                val onZoomChanged: (Boolean) -> Unit = remember(page, pagerState) {
                    { z ->
                        if (page == pagerState.currentPage) {
                            // currentPage is read when the callback fires, not when it was
                            // remembered. A page that is no longer current therefore stops writing
                            // to the flag.
                            isCurrentPageZoomed.value = z
                        }
                    }
                }
                val onToggle: () -> Unit = remember(autoHide) { { autoHide.toggle() } }
                ImagePageContent(
                    fullBytes = bytes,
                    thumbBytes = thumbBytes,
                    progress = progress,
                    onZoomChanged = onZoomChanged,
                    onTap = onToggle,
                )
            }
        }
    }
}
