/*
 * Turns a thumbnail tap into a coroutine: ScrollToPageAction launches ScrollToPageBlock in the
 * given scope, and that block suspends on pagerState.animateToPage(index).
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToPageAction(
    private val coroutineScope: CoroutineScope,
    private val pagerState: PagerState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so the click handler does not wait while the page animates.
        coroutineScope.launch(block = ScrollToPageBlock(pagerState, index))
    }
}

/** The coroutine a thumbnail's tap starts: brings page [index] on screen. */
internal class ScrollToPageBlock(
    private val pagerState: PagerState,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateToPage(index)
    }
}
