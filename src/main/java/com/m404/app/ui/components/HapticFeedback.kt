/*
 * Builds a HapticFeedbackHelper for the current Compose host View, making a new one on every call.
 */
package com.m404.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberHapticFeedback(): HapticFeedbackHelper {
    val view = LocalView.current
    return HapticFeedbackHelper(view)
}
