/*
 * Top-bar action that shows the shared help control for the orders/detail key and sets showHelp to
 * true when it is used.
 */
package com.m404.app.ui.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

internal class HelpButtonContent(
    private val showHelp: MutableState<Boolean>,
) : (@Composable (RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // remember keeps one callback instance across recompositions.
        HelpAction("orders/detail", remember { { showHelp.value = true } })
    }
}
