/*
 * Wraps an IconButton as a reusable composable lambda that calls onBack on press and takes its
 * content from ComposableSingletons$AdminChannelsScreenKt.
 */
package com.m404.app.ui.admin

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("FunctionNaming")
internal class BackIconButton(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = `ComposableSingletons$AdminChannelsScreenKt`.`lambda-2`
        )
    }
}
