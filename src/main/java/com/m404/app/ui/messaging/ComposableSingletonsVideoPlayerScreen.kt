/*
 * Holds four composable lambdas for the video player screen. Each draws one Material icon in white
 * and is built once, when the object is first initialized, then reused. lambda_1 and lambda_3 draw
 * the same 36 dp fast-forward icon. lambda_2 and lambda_4 draw the same 28 dp close icon at
 * reduced opacity.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/** Cached composable icon lambdas used by the video player screen. */
object `ComposableSingletons$VideoPlayerScreenKt` {
    /**
     * The integer is this lambda's fixed key and false leaves it untracked. The cast gives back
     * the plain composable function type.
     */
    internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(
        1959513790,
        false,
        @Composable {
            // The content description comes from a string resource, so it follows the device
            // locale. Size and tint are fixed values, not theme values.
            Icon(
                Icons.Default.FastForward,
                stringResource(R.string.video_forward),
                Modifier.size(36.dp),
                Color.White,
            )
        },
    ) as @Composable () -> Unit

    internal val lambda_2: @Composable () -> Unit = composableLambdaInstance(
            665375842,
            false,
            @Composable {
                // The close icon is smaller and dimmer than fast-forward: white at 60% alpha.
                Icon(
                    Icons.Default.Close,
                    stringResource(R.string.close),
                    Modifier.size(28.dp),
                    Color.White.copy(alpha = 0.6f),
                )
            },
        ) as @Composable () -> Unit

    /**
     * Same icon, label, size and tint as lambda_1, under a different key.
     */
    internal val lambda_3: @Composable () -> Unit = composableLambdaInstance(
        1100757146,
        false,
        @Composable { Icon(Icons.Default.FastForward, stringResource(R.string.video_forward), Modifier.size(36.dp), Color.White) },
    ) as @Composable () -> Unit

    /**
     * Same output as lambda_2, under a different key.
     */
    internal val lambda_4: @Composable () -> Unit = composableLambdaInstance(
        -1529926030,
        false,
        @Composable { Icon(Icons.Default.Close, stringResource(R.string.close), Modifier.size(28.dp), Color.White.copy(alpha = 0.6f)) },
    ) as @Composable () -> Unit
}
