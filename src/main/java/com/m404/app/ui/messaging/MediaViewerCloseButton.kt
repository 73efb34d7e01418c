/*
 * Renders the viewer's close icon button for the top bar's navigation slot and passes the click
 * straight to onClose.
 */
package com.m404.app.ui.messaging

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

@Composable
internal fun MediaViewerCloseButton(onClose: () -> Unit) {
    // No state is kept here, so the caller handles dismissal.
    IconButton(onClick = onClose) {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.chat_close))
    }
}
