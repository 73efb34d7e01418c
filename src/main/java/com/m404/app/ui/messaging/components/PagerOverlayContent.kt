/*
 * Draws the bottom overlay of the media gallery: a caption for the current page, a thumbnail strip
 * when there is more than one message, and page indicator dots. The public composable wraps its
 * arguments in a private renderer and invokes it straight away. The renderer reads
 * pagerState.currentPage during composition, so a page change recomposes the caption, strip
 * selection and dots together. A thumbnail tap launches an animated scroll in the supplied
 * coroutine scope, and the pager then moves to that index.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.m404.app.ui.messaging.DisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the caption overlay, thumbnail strip, and page indicator dots
 * at the bottom of the media gallery pager.
 */
@Composable
internal fun PagerOverlayContent(
    messages: List<DisplayMessage>,
    pagerState: PagerState,
    thumbnailBytesCache: Map<String, ByteArray>,
    mediaBytesCache: Map<String, ByteArray>,
    coroutineScope: CoroutineScope,
) {
    PagerOverlayContentRenderer(
        messages = messages,
        pagerState = pagerState,
        thumbnailBytesCache = thumbnailBytesCache,
        mediaBytesCache = mediaBytesCache,
        coroutineScope = coroutineScope
    ).invoke(
    )
}

private class PagerOverlayContentRenderer(
    private val messages: List<DisplayMessage>,
    private val pagerState: PagerState,
    private val thumbnailBytesCache: Map<String, ByteArray>,
    private val mediaBytesCache: Map<String, ByteArray>,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // getOrNull returns null when currentPage is not a valid index, for example when the
            // list is empty, and that null leads to no caption.
            val currentMessage = messages.getOrNull(pagerState.currentPage)
            // A caption appears only when the message has non-blank text and attached media. A
            // text-only message, or media with blank text, gives null.
            val caption: String? = currentMessage?.content?.takeIf {
                it.isNotBlank() && currentMessage?.media != null
            }
            CaptionOverlay(caption = caption)

            // With zero or one message there is nothing to switch to, so the strip is left out.
            if (messages.size > 1) {
                val selectedIndex: Int = pagerState.currentPage
                // The lambda is remembered against the scope and pager state, so it keeps the same
                // identity while the user changes pages. Each call starts its own coroutine to
                // animate to the tapped index.
                val onPageClick: (Int) -> Unit = remember(coroutineScope, pagerState) {
                    { index ->
                        val s = coroutineScope
                        val ps = pagerState
                        s.launch {
                            ps.animateToPage(index)
                        }
                    }
                }
                ThumbnailStrip(
                    messages = messages,
                    currentIndex = selectedIndex,
                    thumbnailBytesCache = thumbnailBytesCache,
                    mediaBytesCache = mediaBytesCache,
                    onSelect = onPageClick,
                )
            }

            // The dots are drawn even when the list is empty or has one message; the count follows
            // messages.size.
            PageIndicatorDots(
                count = messages.size,
                currentIndex = pagerState.currentPage,
            )
        }
    }
}
