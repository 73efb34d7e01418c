package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

/**
 * TopAppBarHelpAction — extracted from VendorOrderDetailScreen.
 *
 * Renders the help action button, which sets showHelp to true.
 */
internal class TopAppBarHelpAction(
    private val showHelp: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Remembered without keys, so HelpAction gets the same callback instance on every
        // recomposition and showHelp is captured once.
        val onHelp = remember { { showHelp.value = true } }
        HelpAction(screenKey = "vendor/orders/detail", onClick = onHelp)
    }
}
