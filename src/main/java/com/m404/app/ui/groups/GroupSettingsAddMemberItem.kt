/*
 * Renders the settings row that opens the user search: a full-width clickable row with a
 * primary-tinted person-add icon and a label, then a divider. The only state it touches is the
 * Boolean passed in at construction. A click sets it to true; this item never sets it back to
 * false.
 */
package com.m404.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.R

// ── Add member header ─────────────────────────────────────────────────────────

internal class GroupSettingsAddMemberItem(
    private val showUserSearchDialog: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Remembered without keys, so the same click lambda survives recomposition and clickable
        // is not handed a new callback each time.
        val onClick: () -> Unit = remember { { showUserSearchDialog.value = true } }
        // Padding comes after clickable in the chain, so the touch target and ripple cover the
        // padded area as well as the content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(
                    horizontal = 16.dp,
                    vertical = 12.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is no content description because the icon is decorative. The text label
            // beside it carries the meaning for screen readers.
            Icon(
                imageVector = Icons.Default.PersonAdd,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = stringResource(R.string.group_settings_add_member),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
            )
        }
        // The divider is emitted after the Row rather than inside it, so it stays outside the
        // clickable area.
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
