/*
 * Renders the banner shown while an existing message is being edited: a decorative edit icon, a
 * bold label and a close button. The caller owns both the input text state and the cancel
 * callback. Tapping close runs the callback first and then empties that shared text.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight

import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

/**
 * Compact banner row showing an editing indicator.
 *
 * Displays a pencil icon and status text with a cancel button
 * that dismisses the edit context and clears the input text.
 */
@Composable
internal fun EditBannerRow(
    text: MutableState<String>,
    onCancelEdit: (() -> Unit)?,
) {
    // Only padding and start arrangement are set here; the label's weight below, not the
    // arrangement, pushes the close button to the row's end.
    Row(
        modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and rely on the label.
        Icon(
            Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(Sizes.iconSmall),
            tint = MaterialTheme.colorScheme.tertiary,
        )
        Spacer(modifier = Modifier.width(Spacing.sm))
        // weight(1f) gives the label all the width left after the icon, spacer and button are
        // measured, so a long translation squeezes the label rather than the button.
        Text(
            text = stringResource(R.string.message_input_editing),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.tertiary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
        // The text is cleared even when onCancelEdit is null, and only after the callback has run,
        // so the callback still reads the edited text from text.value. Writing the MutableState
        // recomposes every composable that reads it.
        IconButton(
            onClick = {
                onCancelEdit?.invoke()
                text.value = ""
            },
            modifier = Modifier.size(Sizes.touchTargetSmall),
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Cancel edit",
                modifier = Modifier.size(Sizes.iconSmall),
            )
        }
    }
}
