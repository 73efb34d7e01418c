package com.m404.app.ui.grossiste

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

private class GrossisteHelpAction(private val showHelp: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A click only sets showHelp to true. Nothing here sets it back to false.
        HelpAction("grossiste/orders", { showHelp.value = true })
    }
}
