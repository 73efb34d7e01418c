/*
 * Shows an editing indicator row with an edit icon, a label that fills the remaining width, and a
 * close button that ends edit mode.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.theme.Spacing

/**
 * Takes the caller's MutableState itself rather than a copy of its text: cancelling the edit also empties the draft.
 */
@Composable
fun MessageInputEditBannerContent(
    onCancelEdit: () -> Unit,
    text: MutableState<String>,
) {
    Row(Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        // A null content description keeps accessibility services from announcing the icon.
        Icon(Icons.Default.Edit, null)
        // weight(1f) lets the label take the free width, which keeps the close button at the row's
        // end.
        Text(stringResource(R.string.message_input_editing), Modifier.weight(1f).padding(start = Spacing.sm),
            style = MaterialTheme.typography.labelMedium)
        // The draft is cleared before onCancelEdit runs, so the callback already sees an empty
        // text value.
        IconButton(onClick = { text.value = ""; onCancelEdit() }) { Icon(Icons.Default.Close, stringResource(R.string.cancel)) }
    }
}
