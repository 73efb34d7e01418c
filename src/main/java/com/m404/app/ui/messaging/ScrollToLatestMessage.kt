/*
 * Animates the list to its final grouped item in a new coroutine when messages exist.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.scrollToLatestMessage(
    state: ThreadDetailViewModel.UiState,
    totalGroupedItems: Int,
    listState: LazyListState,
) {
    // Any state other than Content throws here.
    val messages = (state as ThreadDetailViewModel.UiState.Content).messages
    if (messages.isEmpty() || totalGroupedItems <= 0) return
    launch { listState.animateScrollToItem(totalGroupedItems - 1) }
}
