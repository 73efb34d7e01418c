/*
 * Fills a row with the label action's content: a fixed label icon, a Spacing.sm gap, and text
 * chosen by whether the thread already has a label.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.ThreadDto

@Composable
internal fun RowScope.LabelActionContent(thread: ThreadDto) {
    Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null)
    Spacer(Modifier.width(Spacing.sm))
    // Any non-null label, whatever its value, yields the remove-label text; only a null label
    // offers mark-important, so the row never shows both.
    val text = if (thread.label != null) {
        stringResource(R.string.messaging_remove_label)
    } else {
        stringResource(R.string.messaging_mark_important)
    }
    Text(text)
}
