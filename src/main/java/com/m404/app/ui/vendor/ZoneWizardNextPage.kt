/*
 * Moves a Compose pager forward one page with an animated scroll.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState: PagerState) {
    // Suspends until the scroll animation finishes or is cancelled.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
