/*
 * Gives PagerState an animateToPage alias that delegates to animateScrollToPage.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.animateToPage(index: Int) = animateScrollToPage(index)
