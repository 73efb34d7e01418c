/*
 * Click handler passing the contact's own id, not its other user's id, to removal.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ContactDto

/** Removes this contact. */
internal class RemoveContactClick(
    private val onRemoveContact: (String) -> Unit,
    private val contact: ContactDto,
) : () -> Unit {
    override fun invoke() {
        onRemoveContact(contact.id)
    }
}
