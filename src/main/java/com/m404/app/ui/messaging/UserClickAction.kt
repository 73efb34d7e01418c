/*
 * Holds a user and a callback, and when invoked passes that user's id to the callback.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.UserSearchItem

internal class UserClickAction(
    private val onUserClick: (String) -> Unit,
    private val user: UserSearchItem,
) : () -> Unit {
    override fun invoke() {
        onUserClick(user.id)
    }
}
