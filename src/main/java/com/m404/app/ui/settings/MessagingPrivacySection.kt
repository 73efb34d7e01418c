/*
 * Renders the messaging privacy block: a heading row that shows a small spinner while privacy
 * settings load, followed by toggles for read receipts and typing indicators. Each value is read
 * from state.value, so this part recomposes when the view model's UiState changes. Each toggle
 * sends its new value back through a view model call rather than keeping local state.
 */
package com.m404.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

/**
 * Emits its pieces straight into the caller's layout with no wrapping container.
 */
@Composable
internal fun MessagingPrivacySection(
    viewModel: MessagingSettingsViewModel,
    state: State<MessagingSettingsViewModel.UiState>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.messaging_settings_privacy_title),
            fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface,
        )
        // The same isLoadingPrivacy flag shows the spinner and disables both toggles, so neither
        // switch can be flipped while its value is still loading.
        if (state.value.isLoadingPrivacy) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
    Spacer(Modifier.height(16.dp))

    SettingsToggleRow(
        title = stringResource(R.string.messaging_settings_read_receipts),
        description = stringResource(R.string.messaging_settings_read_receipts_desc),
        checked = state.value.sendReadReceipts,
        onCheckedChange = { viewModel.toggleSendReadReceipts(it) },
        enabled = !state.value.isLoadingPrivacy,
    )

    Spacer(Modifier.height(12.dp))

    SettingsToggleRow(
        title = stringResource(R.string.messaging_settings_typing_indicator),
        description = stringResource(R.string.messaging_settings_typing_indicator_desc),
        checked = state.value.sendTypingIndicators,
        onCheckedChange = { viewModel.toggleSendTypingIndicators(it) },
        enabled = !state.value.isLoadingPrivacy,
    )
}
