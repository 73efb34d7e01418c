/*
 * Renders the conversation list settings: sort order, default filter, an auto-archive switch and,
 * only while auto-archive is on, its delay. Every control shows a field of the view model's
 * UiState and reports a pick through the matching view model setter, so no selection state is held
 * here.
 */
package com.m404.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.data.local.SortOrder

@Composable
internal fun MessagingSortAndArchiveSection(
    viewModel: MessagingSettingsViewModel,
    state: State<MessagingSettingsViewModel.UiState>,
) {
    Text(
        stringResource(R.string.messaging_settings_sort_title),
        fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface,
    )
    Spacer(Modifier.height(16.dp))

    // The options come from SortOrder.entries, so the menu lists the orders in the enum's
    // declaration order.
    SettingsDropdown(
        label = stringResource(R.string.messaging_settings_sort_by),
        selectedLabel = when (state.value.sortOrder) {
            // Both whens over SortOrder are expressions, so each must cover every entry; adding an
            // entry to the enum stops compilation here and in the options list until it gets a
            // label.
            SortOrder.LAST_MESSAGE -> stringResource(R.string.messaging_settings_sort_last_message)
            SortOrder.UNREAD_FIRST -> stringResource(R.string.messaging_settings_sort_unread_first)
        },
        options = SortOrder.entries.map { order ->
            order to when (order) {
                SortOrder.LAST_MESSAGE -> stringResource(R.string.messaging_settings_sort_last_message)
                SortOrder.UNREAD_FIRST -> stringResource(R.string.messaging_settings_sort_unread_first)
            }
        },
        onSelected = { viewModel.setSortOrder(it) },
    )

    Spacer(Modifier.height(12.dp))

    // The default filter is kept as a string key, and onSelected passes one of these five keys to
    // setDefaultFilter. The E2E label is a plain literal, so it reads the same in every language.
    SettingsDropdown(
        label = stringResource(R.string.messaging_settings_default_filter),
        selectedLabel = filterLabel(state.value.defaultFilter),
        options = listOf(
            "all" to stringResource(R.string.all),
            "pinned" to stringResource(R.string.messaging_filter_pinned),
            "e2e" to "E2E",
            "groups" to stringResource(R.string.messaging_filter_groups),
            "unread" to stringResource(R.string.messaging_filter_unread),
        ),
        onSelected = { viewModel.setDefaultFilter(it) },
    )

    Spacer(Modifier.height(12.dp))

    SettingsToggleRow(
        title = stringResource(R.string.messaging_settings_auto_archive),
        description = stringResource(R.string.messaging_settings_auto_archive_desc),
        checked = state.value.autoArchiveEnabled,
        onCheckedChange = { viewModel.setAutoArchiveEnabled(it) },
    )

    // The delay picker is only composed while auto-archive is on; this code leaves autoArchiveDays
    // untouched when the switch changes.
    if (state.value.autoArchiveEnabled) {
        Spacer(Modifier.height(12.dp))
        // The selected label formats autoArchiveDays directly, so a stored value outside the list,
        // such as 45, still shows its own day count even though no option matches it.
        SettingsDropdown(
            label = stringResource(R.string.messaging_settings_auto_archive_delay),
            selectedLabel = stringResource(R.string.messaging_settings_days_format, state.value.autoArchiveDays),
            options = listOf(
                7 to stringResource(R.string.messaging_settings_days_format, 7),
                14 to stringResource(R.string.messaging_settings_days_format, 14),
                30 to stringResource(R.string.messaging_settings_days_format, 30),
                60 to stringResource(R.string.messaging_settings_days_format, 60),
                90 to stringResource(R.string.messaging_settings_days_format, 90),
            ),
            onSelected = { viewModel.setAutoArchiveDays(it) },
        )
    }
}
