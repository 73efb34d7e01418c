/*
 * Compose views for the two-factor settings flow: a status view that either starts setup or takes
 * a six-digit code to disable two-factor or renew backup codes, a setup view that shows the secret
 * and its otpauth link before a confirming code, and a list of fresh backup codes. The caller
 * holds all state. Each view reads only the values passed in and reports taps and code edits
 * through callbacks. The status and setup views share one code field. Their code-bound buttons
 * stay disabled until the code has exactly six digits and no submit is running.
 */
package com.m404.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.m404.app.R

/**
 * Shared by the status and setup views. The caller owns the text, and every edit comes back to it
 * already cleaned.
 */
@Composable
private fun CodeField(code: String, error: String?, onCodeChange: (String) -> Unit) {
    // Each edit keeps only digits and at most six of them before reaching onCodeChange, so a paste
    // of "12 34-5678" arrives as "123456". The buttons' code.length == 6 checks rely on this. A
    // non-null error marks the field red and shows the message beneath it, and null removes both.
    OutlinedTextField(
        value = code,
        onValueChange = { onCodeChange(it.filter(Char::isDigit).take(6)) },
        label = { Text(stringResource(R.string.twofactor_verification_code)) },
        placeholder = { Text(stringResource(R.string.settings_enter_6_digits)) },
        isError = error != null,
        supportingText = error?.let { { Text(it, color = MaterialTheme.colorScheme.error) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Enabled: a code disables 2FA or renews the backup codes; disabled: a button starts setup. */
@Composable
internal fun StatusView(
    enabled: Boolean,
    remainingBackupCodes: Int,
    code: String,
    submitting: Boolean,
    error: String?,
    onCodeChange: (String) -> Unit,
    onEnable: () -> Unit,
    onDisable: () -> Unit,
    onRegenerate: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            stringResource(if (enabled) R.string.twofactor_status_active else R.string.twofactor_status_inactive),
            style = MaterialTheme.typography.titleMedium,
        )
        // Only an account with two-factor on offers disable and renew, and both need a current
        // code.
        if (enabled) {
            Text(stringResource(R.string.twofactor_backup_codes_remaining, remainingBackupCodes))
            Text(stringResource(R.string.twofactor_disable_title), style = MaterialTheme.typography.titleSmall)
            CodeField(code, error, onCodeChange)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disable and renew read the same field, so the user chooses which action the
                // typed code is spent on. The submitting flag keeps a second tap from firing while
                // a request is running.
                Button(onClick = onDisable, enabled = code.length == 6 && !submitting) {
                    Text(stringResource(R.string.twofactor_disable))
                }
                OutlinedButton(onClick = onRegenerate, enabled = code.length == 6 && !submitting) {
                    Text(stringResource(R.string.twofactor_regenerate_backup_codes))
                }
            }
        } else {
            // With two-factor off there is no code field to carry the error, so it is shown here
            // as plain red text above the enable button.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = onEnable, enabled = !submitting) { Text(stringResource(R.string.twofactor_enable)) }
        }
    }
}

/** The secret and its otpauth link for the authenticator app, then the first code. */
@Composable
internal fun SetupView(
    secret: String,
    otpauthUrl: String,
    code: String,
    submitting: Boolean,
    error: String?,
    onCodeChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onCopySecret: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.twofactor_setup_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.twofactor_setup_instruction))
        Text(stringResource(R.string.twofactor_qr_code_desc), style = MaterialTheme.typography.labelLarge)
        // The otpauth link appears only as monospace text, for the user to read or copy by hand.
        Text(otpauthUrl, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        Text(stringResource(R.string.twofactor_secret_label), style = MaterialTheme.typography.labelLarge)
        Text(secret, fontFamily = FontFamily.Monospace)
        // The tap passes no text. Copying the secret is left entirely to the caller.
        TextButton(onClick = onCopySecret) { Text(stringResource(R.string.copy)) }
        CodeField(code, error, onCodeChange)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel works whatever the code holds, but not while a submit is running.
            OutlinedButton(onClick = onCancel, enabled = !submitting) { Text(stringResource(R.string.cancel)) }
            Button(onClick = onConfirm, enabled = code.length == 6 && !submitting) { Text(stringResource(R.string.twofactor_setup)) }
        }
    }
}

/** The new backup codes, shown once. */
@Composable
internal fun BackupCodesView(
    codes: List<String>,
    onCopy: (String) -> Unit,
    onDone: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.twofactor_backup_codes_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.twofactor_backup_codes_warning), color = MaterialTheme.colorScheme.error)
        codes.forEach { Text(it, fontFamily = FontFamily.Monospace) }
        // The caller gets one string with the codes joined by newlines, so ["ab12", "cd34"]
        // becomes "ab12\ncd34".
        OutlinedButton(onClick = { onCopy(codes.joinToString("\n")) }) { Text(stringResource(R.string.twofactor_copy_all_codes)) }
        // Done is always enabled. Nothing here checks that the codes were actually copied.
        Button(onClick = onDone) { Text(stringResource(R.string.twofactor_codes_saved)) }
    }
}
