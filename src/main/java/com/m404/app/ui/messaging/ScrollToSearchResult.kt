/*
 * Scrolls a lazy list to the current search hit by counting item positions, where each date group
 * adds one separator item before its messages.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToSearchResult(
    state: ThreadDetailViewModel.UiState,
    messagesWithDates: List<Pair<String, List<DisplayMessage>>>,
    listState: LazyListState,
) {
    val content = state as ThreadDetailViewModel.UiState.Content
    if (content.searchIndex < 0 || content.searchResults.isEmpty()) {
        return
    }
    val targetId = content.searchResults[content.searchIndex]
    // For example, if the target is the second message of the first group, the index becomes 1 for
    // the separator and 2 at the match.
    var itemIndex = 0
    messagesWithDates.forEach { (_, msgs) ->
        itemIndex++ // DateSeparator item
        for (msg in msgs) {
            if (msg.id == targetId) {
                listState.animateScrollToItem(itemIndex)
                break
            }
            itemIndex++
        }
    }
}
