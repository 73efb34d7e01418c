/*
 * Shows the confirmation toggle row bound to the view model: the switch reflects
 * confirmationEnabled from the observed UiState, and each change goes back through
 * setConfirmationEnabled.
 */
package com.m404.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/** Toggle row that switches the confirmation setting on or off. */
class MessagingSettingsConfirmationContent(
    private val viewModel: MessagingSettingsViewModel,
    private val state: State<MessagingSettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        // Reading state.value during composition subscribes this row, so it recomposes whenever
        // the view model publishes a new UiState.
        SettingsToggleRow(
            stringResource(R.string.messaging_settings_confirmation_toggle),
            stringResource(R.string.messaging_settings_confirmation_desc),
            state.value.confirmationEnabled,
            { viewModel.setConfirmationEnabled(it) },
        )
    }
}
