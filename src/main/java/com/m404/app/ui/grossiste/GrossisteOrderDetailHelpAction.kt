/*
 * Builds a help action for a row of actions, whose click flips the shared showHelp state to true
 * so its owner can show help.
 */
package com.m404.app.ui.grossiste

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

internal class GrossisteOrderDetailHelpAction(
    private val showHelp: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        HelpAction(
            "grossiste/orders/detail",
            onClick = { showHelp.value = true },
        )
    }
}
