/*
 * Draws the address book's pieces from the shared contact and user models. Each person is named by
 * their shop's name when it is not blank, and otherwise by their username. A missing favourite
 * user reads "?". The avatar and the label always use that same name. Rows and chips only report
 * taps through onClick.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.m404.app.ui.components.UserAvatar
import com.m404.shared.model.ContactDto
import com.m404.shared.model.UserSearchItem

/** Address book pieces: section headers, favourite chips and enriched user rows. */
@Composable
fun SectionHeader(title: String) {
    // Uses the small label style in bold, with the on-surface-variant colour.
    Text(
        title,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/** A favourite contact: avatar over its name (the shop's name when it has one). */
@Composable
fun FavoriteChip(contact: ContactDto, onClick: () -> Unit) {
    // otherUser may be null, and then the name and picture lookups below give null.
    val other = contact.otherUser
    // A blank shop name counts as missing: shop "  " with username "ana" shows "ana", and no user
    // at all shows "?".
    val displayName = other?.shop?.name?.takeIf { it.isNotBlank() } ?: other?.username ?: "?"
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.width(64.dp).clickable(onClick = onClick)
    ) {
        // The avatar gets the same name as the label, with the profile picture URL when there is
        // one.
        UserAvatar(username = displayName, size = 52.dp, imageUrl = other?.profilePictureUrl)
        // Held to one centred line, ellipsized, within the chip's 64 dp width.
        Text(
            text = displayName,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/** A user found by a search, with their role and shop's city; tapping it opens a chat. */
@Composable
fun EnrichedSearchResultItem(user: UserSearchItem, onClick: () -> Unit) {
    // A blank or missing shop name falls back to the username.
    val displayName = user.shop?.name?.takeIf { it.isNotBlank() } ?: user.username
    // The supporting line joins role and city with " · " and drops whichever is null. With both
    // null, it is an empty Text.
    ListItem(
        leadingContent = { UserAvatar(username = displayName, size = 44.dp, imageUrl = user.profilePictureUrl) },
        headlineContent = { Text(displayName, fontWeight = FontWeight.Bold) },
        supportingContent = {
            Text(
                listOfNotNull(user.role, user.shop?.city).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        trailingContent = `ComposableSingletons$ContactComponentsKt`.lambda_4,
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier.clickable(onClick = onClick)
    )
}
