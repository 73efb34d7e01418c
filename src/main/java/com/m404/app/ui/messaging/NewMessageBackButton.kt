/*
 * Shows an icon button that calls onBack when tapped, taking its icon content from a prebuilt
 * composable lambda.
 */
package com.m404.app.ui.messaging

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NewMessageBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = ComposableSingletonsNewMessageScreenKt.lambda2,
        )
    }
}
