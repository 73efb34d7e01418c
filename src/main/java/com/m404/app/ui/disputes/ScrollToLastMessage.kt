/*
 * Animates a lazy list to the final dispute message, suspending until the scroll ends.
 */
package com.m404.app.ui.disputes

import androidx.compose.foundation.lazy.LazyListState
import com.m404.shared.model.DisputeDetailResponse

internal suspend fun scrollToLastMessage(
    detail: DisputeDetailResponse,
    listState: LazyListState,
) {
    // The guard stops an empty list from giving index -1, while five messages scroll to index 4.
    if (detail.messages.isNotEmpty()) {
        val lastIndex = detail.messages.size - 1
        listState.animateScrollToItem(lastIndex)
    }
}
