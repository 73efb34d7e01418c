package com.m404.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.m404.app.R

/**
 * Yes/no dialog. The confirm label may be given as confirmButtonText, confirmLabel or confirmText
 * (default "confirm"), the dismiss label as dismissText or dismissLabel (default "cancel"); any of
 * isDestructive, destructive or confirmDestructive paints the confirm button in the error color.
 * Confirm only calls onConfirm; closing the dialog is up to the caller.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmButtonText: String? = null,
    confirmLabel: String? = null,
    confirmText: String? = null,
    dismissText: String? = null,
    dismissLabel: String? = null,
    isDestructive: Boolean = false,
    destructive: Boolean = false,
    confirmDestructive: Boolean = false,
) {
    val confirm = confirmButtonText ?: confirmLabel ?: confirmText ?: stringResource(R.string.confirm)
    val dismiss = dismissText ?: dismissLabel ?: stringResource(R.string.cancel)
    val danger = isDestructive || destructive || confirmDestructive
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.SemiBold) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    confirm,
                    color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismiss) }
        },
    )
}
