package com.m404.app.ui.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

// Top bar help action; opens the help sheet for the orders screen.
internal class HelpTopBarAction(private val showHelp: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // This only ever sets showHelp to true; screenKey picks the orders help.
        HelpAction(screenKey = "orders", onClick = { showHelp.value = true })
    }
}
