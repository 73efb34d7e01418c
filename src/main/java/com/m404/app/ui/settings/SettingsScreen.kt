/*
 * Renders the settings screen as a Compose Scaffold driven by a SettingsViewModel. It triggers
 * loading once, collects the view model's state flow, and passes the state holder and the
 * navigation callbacks down to SettingsScreenContent. Success and error messages from the Content
 * state appear as snackbars and are then cleared on the view model. Remembered local flags control
 * a help bottom sheet and a destructive confirmation dialog for removing the PGP key, and the
 * passphrase text is hoisted here and shared with the content through its MutableState.
 */
package com.m404.app.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel

import com.m404.app.R
import com.m404.app.security.UpdateManager
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.HelpBottomSheet

@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToTwoFactor: () -> Unit = {},
    onNavigateToNotifications: () -> Unit = {},
    onNavigateToMessaging: () -> Unit = {},
    onCheckUpdate: () -> Unit = {},
    onDownload: (UpdateManager.UpdateInfo) -> Unit = {},
    viewModel: SettingsViewModel = viewModel(),
) {
    val model = viewModel
    // Keying on Unit runs load only when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.load() }
    // The State object is kept so the content composable can read it itself, while the delegated
    // state value below keys the snackbar effect.
    val stateDelegate = model.state.collectAsState()
    val state by stateDelegate
    val snackbarHostState = remember { SnackbarHostState() }
    val showHelp = remember { mutableStateOf(false) }

    val showRemoveDialog = remember { mutableStateOf(false) }
    val passphrase = remember { mutableStateOf("") }

    // Show success / error messages as snackbars
    LaunchedEffect(state) {
        // Only Content carries messages, so any other state ends the effect at once.
        val content = state as? SettingsViewModel.UiState.Content ?: return@LaunchedEffect
        content.successMessage?.let {
            snackbarHostState.showSnackbar(it)
            // showSnackbar suspends until the snackbar is dismissed, so clearing happens
            // afterwards. The cleared state then restarts this effect with no message to show. A
            // state change before that cancels the running effect, including a visible snackbar.
            model.clearMessages()
        }
        content.errorMessage?.let {
            snackbarHostState.showSnackbar(it)
            model.clearMessages()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = { SettingsScreenBackButton(onNavigateBack) },
                actions = { SettingsScreenHelpAction(showHelp) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        SettingsScreenContent(
            stateDelegate = stateDelegate,
            viewModel = model,
            onNotificationSettings = onNavigateToNotifications,
            onMessagingSettings = onNavigateToMessaging,
            onCheckForUpdate = onCheckUpdate,
            onDownloadUpdate = onDownload,
            onTwoFactor = onNavigateToTwoFactor,
            pgpInputDelegate = passphrase,
            showRemoveDialogDelegate = showRemoveDialog,
            padding = padding,
        )
    }

    // Help sheet
    if (showHelp.value) {
        HelpBottomSheet("settings") { showHelp.value = false }
    }

    // Remove PGP key confirmation
    if (showRemoveDialog.value) {
        // Confirming hides the dialog before calling removePgpKey, while dismissing only hides it.
        ConfirmDialog(
            title = stringResource(R.string.settings_pgp_remove_title),
            message = stringResource(R.string.settings_pgp_remove_message),
            confirmButtonText = stringResource(R.string.delete),
            onConfirm = {
                showRemoveDialog.value = false
                model.removePgpKey()
            },
            onDismiss = { showRemoveDialog.value = false },
            isDestructive = true,
        )
    }
}
