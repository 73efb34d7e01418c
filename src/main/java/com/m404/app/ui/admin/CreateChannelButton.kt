/*
 * Builds a composable for a RowScope slot that shows an IconButton calling onCreateChannel, with
 * content from ComposableSingletons$AdminChannelsScreenKt.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("FunctionNaming")
internal class CreateChannelButton(
    private val onCreateChannel: () -> Unit
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = onCreateChannel,
            content = `ComposableSingletons$AdminChannelsScreenKt`.`lambda-3`
        )
    }
}
