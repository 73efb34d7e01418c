/*
 * Gives composables the MessagingColors currently provided through LocalMessagingColors, so it can
 * only be read during composition.
 */
package com.m404.app.ui.theme

import androidx.compose.runtime.Composable

object MessagingTheme {
    val colors: MessagingColors
        @Composable
        get() = LocalMessagingColors.current
}
