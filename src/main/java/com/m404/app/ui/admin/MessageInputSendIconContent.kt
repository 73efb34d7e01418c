/*
 * Draws the send icon for the admin message input and tints it by whether the shared message text
 * holds any characters other than whitespace.
 */
package com.m404.app.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.m404.app.R

@Composable
internal fun MessageInputSendIconContent(messageText: MutableState<String>) {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        stringResource(R.string.admin_dispute_detail_send),
        tint = if (messageText.value.isNotBlank()) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}
