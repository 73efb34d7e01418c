/*
 * Renders the contacts header inside a lazy list, appending the list size in parentheses to a
 * localized label.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.messaging.components.SectionHeader
import com.m404.shared.model.ContactDto

/** LazyColumn item: section header showing total filtered contacts count. */
internal class ContactsHeaderItem(
    private val filteredContacts: List<ContactDto>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // An empty list still shows the header, labelled (0).
        SectionHeader(stringResource(R.string.address_book_my_contacts) + " (${filteredContacts.size})")
    }
}
