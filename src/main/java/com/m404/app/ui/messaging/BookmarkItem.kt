/*
 * Draws one saved bookmark as a rounded row: an optional note and a shortened timestamp in a
 * column on the left, and a delete button on the right that passes taps to the caller.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.BookmarkDto

/**
 * One row of the bookmarks sheet: the note (if any) above the date it was saved, and a button
 * that removes the bookmark.
 */
@Composable
internal fun BookmarkItem(bookmark: BookmarkDto, onDelete: () -> Unit) {
    // The background is applied before the padding, so the rounded fill covers the padded area as
    // well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(Sizes.bubbleCornerRadiusSmall))
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the text column all the width the button does not take, which keeps
        // the button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // A null note leaves only the date. An empty note still produces an empty Text. A
            // `createdAt` shorter than ten characters is shown whole by `take`.
            bookmark.note?.let {
                Text(text = it, style = MaterialTheme.typography.bodySmall)
            }
            // The yyyy-MM-dd part of the ISO-8601 timestamp.
            Text(
                text = bookmark.createdAt.take(10),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
        // The tap goes straight to `onDelete`; this row asks for no confirmation.
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.messaging_delete))
        }
    }
}
