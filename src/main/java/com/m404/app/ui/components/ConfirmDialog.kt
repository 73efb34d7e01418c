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
 * Yes/no dialog. The confirm label is confirmButtonText (default "confirm"), the dismiss label
 * dismissText (default "cancel"); isDestructive paints the confirm button in the error color.
 * Confirm only calls onConfirm; closing the dialog is up to the caller.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmButtonText: String? = null,
    dismissText: String? = null,
    isDestructive: Boolean = false,
) {
    val confirm = confirmButtonText ?: stringResource(R.string.confirm)
    val dismiss = dismissText ?: stringResource(R.string.cancel)
    val danger = isDestructive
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
