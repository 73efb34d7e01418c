/*
 * Binds a conversation callback to one user, so invoking it passes that user's id.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.UserSearchItem

internal class ConversationClickAction(
    private val onConversationClick: (String) -> Unit,
    private val user: UserSearchItem,
) : () -> Unit {
    override fun invoke() {
        onConversationClick(user.id)
    }
}
