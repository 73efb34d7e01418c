/*
 * Holds two composable icons for the voice recorder: a cancel icon and a send icon. Each is built
 * once, when the object is initialized, and then reused.
 */
package com.m404.app.ui.messaging

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/** Cached composable icon lambdas used by the voice recorder. */
object `ComposableSingletons$VoiceRecorderKt` {
    internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(
        -34628648,
        false,
        @Composable {
            // Unlike the video player icons, the tint is read from MaterialTheme, so the error
            // color follows the current theme.
            Icon(Icons.Default.Close, stringResource(R.string.cancel), tint = MaterialTheme.colorScheme.error)
        },
    ) as @Composable () -> Unit

    internal val lambda_2: @Composable () -> Unit = composableLambdaInstance(
        1611356161,
        false,
        @Composable {
            // The auto-mirrored send icon flips in right-to-left layouts. onPrimary is the theme's
            // color for content drawn on the primary color.
            Icon(
                Icons.AutoMirrored.Filled.Send,
                stringResource(R.string.voice_send),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        },
    ) as @Composable () -> Unit
}
