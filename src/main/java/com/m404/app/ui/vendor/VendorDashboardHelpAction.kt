/*
 * Acts as a composable row slot that opens help by setting the shared showHelp state to true, so
 * any composable reading that state recomposes.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.m404.app.ui.components.HelpAction

// Top app bar action that opens the dashboard's help.
internal class VendorDashboardHelpAction(
    private val showHelp: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    public override operator fun invoke(scope: RowScope) {
        // The row scope is unused, and this only ever sets the flag to true and never resets it.
        HelpAction(screenKey = "vendor", onClick = { showHelp.value = true })
    }
}
