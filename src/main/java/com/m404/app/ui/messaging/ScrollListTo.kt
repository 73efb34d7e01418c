/*
 * Jumps the list to an index instantly, without any scroll animation.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListTo(
    listState: LazyListState,
    lastIndex: Int,
) {
    listState.scrollToItem(lastIndex)
}
