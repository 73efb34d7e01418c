/*
 * Draws a 36 dp white icon that shows pause while isPlaying is true and play otherwise. Its
 * content description comes from the matching string resource. The function reads isPlaying but
 * never writes it.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

@Composable
internal fun VideoPlayerScreenPlayPauseIcon(
    isPlaying: MutableState<Boolean>,
) {
    // Reading isPlaying.value during composition subscribes this composable, so it recomposes when
    // the flag flips.
    val icon = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow
    Icon(
        imageVector = icon,
        contentDescription = if (isPlaying.value) stringResource(R.string.media_pause) else stringResource(R.string.media_play),
        modifier = Modifier.size(36.dp),
        tint = Color.White,
    )
}
