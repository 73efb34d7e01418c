/*
 * Keeps one composable lambda on a singleton object that renders the localized confirm label as
 * white text; its RowScope receiver lets it fill a row-shaped content slot.
 */
@file:Suppress("ktlint:standard:blank-line-before-declaration", "ktlint:standard:filename")

package com.m404.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.m404.app.R

object ComposableSingletonsOsmMiniMapKt {
    // Confirm button label
    internal val lambda_1: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.confirm),
                color = Color.White,
            )
        }
}
