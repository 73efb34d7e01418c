/*
 * Draws the list row at a given index as a recent contact with a divider below it. A tap opens
 * that user's conversation by passing their id to onConversationClick.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.m404.app.ui.messaging.components.RecentContactItem
import com.m404.shared.model.UserSearchItem

internal class RecentConversationItem(
    private val items: List<UserSearchItem>,
    private val onConversationClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Keyed on the callback and the user, so a new ConversationClickAction is built only when
        // either changes, which keeps the click handler stable across recompositions.
        val onClick = remember(onConversationClick, user) {
            ConversationClickAction(onConversationClick, user)
        }
        RecentContactItem(user = user, onClick = onClick)
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
