/*
 * Chooses what the settings screen shows from the view model's UI state: a loading view, an error
 * view whose retry calls viewModel.load(), or the full settings content. When the view changes,
 * the new one fades in over 70 ms while the old one fades out over 35 ms. The PGP input text and
 * the remove-dialog flag live in MutableState holders owned by the caller. This function reads
 * their current values and writes edits back into them, so those values outlive the content
 * composables. The other actions pass straight through as callbacks.
 */
package com.m404.app.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.m404.app.security.UpdateManager

/**
 * The padding is applied after fillMaxSize, so the content fills the area left inside the insets
 * the caller passes.
 */
@Composable
internal fun SettingsScreenContent(
    stateDelegate: State<SettingsViewModel.UiState>,
    viewModel: SettingsViewModel,
    onNotificationSettings: () -> Unit,
    onMessagingSettings: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onDownloadUpdate: (UpdateManager.UpdateInfo) -> Unit,
    onTwoFactor: () -> Unit,
    pgpInputDelegate: MutableState<String>,
    showRemoveDialogDelegate: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // Reading .value here subscribes this composable to the state, so each new UiState recomposes
    // it and gives AnimatedContent a new target.
    val screenState = stateDelegate.value
    // For example, a Content state replaced by another Content with new fields updates in place
    // without fading, while Loading to Error or Error to Content fades.
    AnimatedContent(
        targetState = screenState,
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        transitionSpec = {
            fadeIn(tween(70)) togetherWith
                fadeOut(tween(35))
        },
        label = "settingsState",
        // Animate only when the kind of state changes, not on every update.
        contentKey = { it::class },
    ) { targetState ->
        when (targetState) {
            is SettingsViewModel.UiState.Loading -> LoadingContent()
            is SettingsViewModel.UiState.Error ->
                ErrorContent(
                    message = targetState.message,
                    onRetry = { viewModel.load() },
                )
            is SettingsViewModel.UiState.Content ->
                SettingsContent(
                    state = targetState,
                    viewModel = viewModel,
                    onNotificationSettings = onNotificationSettings,
                    onMessagingSettings = onMessagingSettings,
                    onCheckForUpdate = onCheckForUpdate,
                    onDownloadUpdate = onDownloadUpdate,
                    onTwoFactor = onTwoFactor,
                    pgpInput = pgpInputDelegate.value,
                    onPgpInputChange = { pgpInputDelegate.value = it },
                    showRemoveDialog = showRemoveDialogDelegate.value,
                    onShowRemoveDialogChange = { showRemoveDialogDelegate.value = it },
                )
        }
    }
}
