/*
 * Puts HelpAction in a top-bar row; tapping it only sets the caller-owned showHelp state to true.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

@Composable
private fun RowScope.HelpTopBarAction(showHelp: MutableState<Boolean>) {
    HelpAction("vendor/promo-codes") { showHelp.value = true }
}
