/*
 * Fills a row with the archive toggle's content: an icon, a Spacing.sm gap, then a text label,
 * with icon and text both picked from thread.isArchived so the row names the action that reverses
 * the current state.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.ThreadDto

@Composable
internal fun RowScope.ArchiveActionContent(thread: ThreadDto) {
    Icon(
        imageVector = if (thread.isArchived) Icons.Default.Unarchive else Icons.Default.Archive,
        contentDescription = null
    )
    Spacer(Modifier.width(Spacing.sm))
    // The text follows the same flag as the icon, so an archived thread reads as unarchive and any
    // other thread reads as archive.
    val text = if (thread.isArchived) {
        stringResource(R.string.messaging_unarchive)
    } else {
        stringResource(R.string.messaging_archive)
    }
    Text(text)
}
