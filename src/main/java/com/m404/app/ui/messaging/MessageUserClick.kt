package com.m404.app.ui.messaging

import com.m404.shared.model.ContactDto

/** Passes the id of the contact's other user, if any, to the message callback. */
internal class MessageUserClick(
    private val contact: ContactDto,
    private val onMessageUser: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Sends the other user's id; contacts without otherUser are ignored.
        contact.otherUser?.let { onMessageUser(it.id) }
    }
}
