/*
 * Shows the recording bar: a cancel button, a microphone icon, an elapsed-time label and a send
 * button. The clock is the composable's own. It counts seconds from when the bar enters
 * composition and stops when the bar leaves. Cancel and send only call the caller's lambdas.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import kotlinx.coroutines.delay

/**
 * The bar that takes the message field's place while a voice message is recorded: cancel, the
 * time recorded so far, and send.
 */
@Composable
fun VoiceRecorder(onCancel: () -> Unit, onSend: () -> Unit, modifier: Modifier = Modifier) {
    // The count is remembered, so recomposition keeps it. It goes back to zero only when the bar
    // is composed anew.
    var seconds by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so this effect starts once per entry into composition. Leaving composition
    // cancels the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            // The count goes up after each 1 000 ms delay, so the label shows 0:00 for the first
            // second.
            delay(1000)
            seconds++
        }
    }
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Cancel sits at the start of the row.
        IconButton(onClick = onCancel, content = `ComposableSingletons$VoiceRecorderKt`.lambda_1)
        Icon(Icons.Filled.Mic, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        // Minutes are seconds / 60, with no cap: 75 seconds reads "1:15", and 3 700 reads "61:40".
        Text(
            "${stringResource(R.string.media_picker_voice)}  %d:%02d".format(seconds / 60, seconds % 60),
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
        // Send is clipped to a circle and filled with the theme's primary colour.
        IconButton(
            onClick = onSend,
            modifier = Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary),
            content = `ComposableSingletons$VoiceRecorderKt`.lambda_2,
        )
    }
}
