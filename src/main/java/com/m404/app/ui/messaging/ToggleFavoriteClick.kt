/*
 * Click handler sending the contact's own id, rather than its other user's id, to the toggle.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ContactDto

/** Toggles favorite state for this contact. */
internal class ToggleFavoriteClick(
    private val onToggleFavorite: (String) -> Unit,
    private val contact: ContactDto,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(contact.id)
    }
}
