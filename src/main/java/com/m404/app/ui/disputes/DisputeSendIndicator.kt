/*
 * Shows a small spinner in place of the send icon while the detail screen's content state reports
 * a send in progress.
 */
package com.m404.app.ui.disputes

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/**
 * Shows a progress spinner while a message is being sent, otherwise the send icon.
 */
@Composable
internal fun DisputeSendIndicator(currentState: DisputeDetailViewModel.UiState) {
    // Callers must pass a Content state, because any other UiState makes this cast throw
    // ClassCastException.
    val checkSending = (currentState as DisputeDetailViewModel.UiState.Content).isSending
    if (checkSending) {
        // The spinner is fixed at 20dp instead of the indicator's default size.
        CircularProgressIndicator(modifier = Modifier.size(20.dp))
    } else {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = stringResource(R.string.message_input_send),
        )
    }
}
