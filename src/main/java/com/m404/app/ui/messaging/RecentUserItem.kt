/*
 * Draws the item at a given index as a recent contact row with a divider below it. Taps go through
 * UserClickAction to onUserClick rather than to a conversation callback.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.m404.app.ui.messaging.components.RecentContactItem
import com.m404.shared.model.UserSearchItem

internal class RecentUserItem(
    private val items: List<UserSearchItem>,
    private val onUserClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Remembering on both inputs reuses one action object until the callback or the user at
        // this index changes.
        val onClick = remember(onUserClick, user) { UserClickAction(onUserClick, user) }
        RecentContactItem(user = user, onClick = onClick)
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
