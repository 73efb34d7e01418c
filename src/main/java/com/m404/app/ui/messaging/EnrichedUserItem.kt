/*
 * Draws the list row at a given index as an enriched search result with a divider below it, and a
 * tap reports that user's id through UserClickAction.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.m404.app.ui.messaging.components.EnrichedSearchResultItem
import com.m404.shared.model.UserSearchItem

private class EnrichedUserItem(
    private val items: List<UserSearchItem>,
    private val onUserClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws before anything is drawn.
        val user = items[index]
        // Keyed on both the callback and the user, so recomposition reuses the same click action
        // until either one changes.
        val onClick = remember(onUserClick, user) { UserClickAction(onUserClick, user) }
        EnrichedSearchResultItem(user = user, onClick = onClick)
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
