/*
 * Renders an IconButton that calls onNavigateBack on click, with its content taken from a shared
 * composable lambda.
 */
package com.m404.app.ui.messaging

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ThreadDetailBackButtonLambda(
    private val onNavigateBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onNavigateBack,
            content = ComposableSingletonsThreadDetailScreenKt.lambda6,
        )
    }
}
