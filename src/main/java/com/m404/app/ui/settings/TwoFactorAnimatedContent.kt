/*
 * Draws the body of the two-factor settings screen from the UiState passed in, not from the
 * model's current state. Loading shows a skeleton and errors show a retry view. Content picks a
 * status, setup or backup-code view by its step. Most user actions go straight to model methods,
 * while copying is handled here by writing to the clipboard and showing a short toast.
 */
package com.m404.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

@Composable
internal fun AnimatedContentScope.TwoFactorAnimatedContent(
    model: TwoFactorViewModel,
    manager: ClipboardManager,
    context: Context,
    currentState: TwoFactorViewModel.UiState,
) {
    // Binding the state to s lets each branch read the fields of its smart-cast subtype; the error
    // view's retry calls model.load again.
    when (val s = currentState) {
        is TwoFactorViewModel.UiState.Loading -> Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { SkeletonDetailScreen() }

        is TwoFactorViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = { model.load() })

        is TwoFactorViewModel.UiState.Content -> Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The step switch sits inside the scrolling column, so every step gets the same
            // vertical scroll and 16 dp padding.
            when (s.step) {
                // Both the status and setup steps edit s.code through model::setCode, so the typed
                // code is held by the model rather than by these views.
                TwoFactorViewModel.Step.STATUS -> StatusView(
                    enabled = s.enabled,
                    remainingBackupCodes = s.remainingBackupCodes,
                    code = s.code,
                    submitting = s.isSubmitting,
                    error = s.error,
                    onCodeChange = model::setCode,
                    onEnable = model::startSetup,
                    onDisable = model::disable,
                    onRegenerate = model::regenerateBackupCodes,
                )

                // The copy lambda uses context.getString instead of stringResource because it runs
                // as a click callback outside composition; it copies the secret captured from this
                // state.
                TwoFactorViewModel.Step.SETUP -> SetupView(
                    secret = s.secret,
                    otpauthUrl = s.otpauthUrl,
                    code = s.code,
                    submitting = s.isSubmitting,
                    error = s.error,
                    onCodeChange = model::setCode,
                    onConfirm = model::enable,
                    onCancel = model::backToStatus,
                    onCopySecret = {
                        manager.setText(AnnotatedString(s.secret))
                        Toast.makeText(
                            context,
                            context.getString(R.string.twofactor_secret_copied),
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                )

                // onDone calls backToStatus before load, so the screen switches back to the status
                // step and then asks the model to fetch its data again.
                TwoFactorViewModel.Step.BACKUP_CODES -> BackupCodesView(
                    codes = s.backupCodes,
                    onCopy = { codes ->
                        manager.setText(AnnotatedString(codes))
                        Toast.makeText(
                            context,
                            context.getString(R.string.twofactor_codes_copied),
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                    onDone = {
                        model.backToStatus()
                        model.load()
                    },
                )
            }
        }
    }
}
