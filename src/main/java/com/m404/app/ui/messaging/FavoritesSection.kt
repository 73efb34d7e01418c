/*
 * Draws favorite contacts as a horizontally scrolling row of chips inside an outer lazy list, then
 * adds vertical space before the next item. Tapping a chip sends the contact's other-user id to
 * the message callback.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.ui.messaging.components.FavoriteChip
import com.m404.shared.model.ContactDto

/** LazyColumn item: horizontal row of favorite chips followed by a spacer. */
internal class FavoritesSection(
    private val filteredFavorites: List<ContactDto>,
    private val onMessageUser: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The padding is inside the scrollable content, so the end chips are inset yet still
        // scroll to the edges.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each contact id must appear once, since lazy layouts reject duplicate keys.
            items(filteredFavorites, key = { "fav_${it.id}" }) { contact ->
                FavoriteChip(
                    contact,
                    {
                        // A contact without an other user does nothing when tapped.
                        contact.otherUser?.let { onMessageUser(it.id) }
                    },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
