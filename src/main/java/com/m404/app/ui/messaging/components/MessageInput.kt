package com.m404.app.ui.messaging.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/**
 * With no tint passed, the icon takes the caller's LocalContentColor instead of onSurfaceVariant.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AttachFile,
        contentDescription = stringResource(R.string.message_input_attach_file)
    )
}

/**
 * Unlike lambda1 and lambda5, this uses cd_attach_file as its description and a fixed
 * onSurfaceVariant tint.
 */
private val lambda2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AttachFile,
        contentDescription = stringResource(R.string.cd_attach_file),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * lambda3 and lambda4 draw the same icon, so an edit to one does not change the other.
 */
private val lambda3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.EmojiEmotions,
        contentDescription = stringResource(R.string.cd_emoji_picker),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val lambda4: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.EmojiEmotions,
        contentDescription = stringResource(R.string.cd_emoji_picker),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val lambda5: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AttachFile,
        contentDescription = stringResource(R.string.message_input_attach_file)
    )
}
