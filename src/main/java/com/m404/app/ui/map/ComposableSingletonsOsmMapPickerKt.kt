/*
 * Keeps two composable icon lambdas, one for zooming in and one for zooming out, as values on a
 * singleton object. Each draws a 20 dp dark-grey Material icon with a localized content
 * description read through stringResource, so it can only be invoked inside a composition.
 */
@file:Suppress("ktlint:standard:blank-line-before-declaration", "ktlint:standard:filename")

package com.m404.app.ui.map

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/**
 * Each lambda is built once, when the object is first accessed, and the same instance is handed
 * out on every read; internal limits access to this module.
 */
object ComposableSingletonsOsmMapPickerKt {
    // Zoom-in button icon
    internal val lambda_1: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(R.string.map_zoom_in),
                modifier = Modifier.size(20.dp),
                tint = Color.DarkGray.copy(),
            )
        }

    // Zoom-out button icon
    internal val lambda_2: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Remove,
                contentDescription = stringResource(R.string.map_zoom_out),
                modifier = Modifier.size(20.dp),
                tint = Color.DarkGray.copy(),
            )
        }
}
