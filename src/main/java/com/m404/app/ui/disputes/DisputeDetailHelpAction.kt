/*
 * Places the shared help action in a row, keyed to the dispute detail screen.
 */
package com.m404.app.ui.disputes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

@Composable
internal fun RowScope.DisputeDetailHelpAction(showHelp: MutableState<Boolean>) {
    // Tapping only sets showHelp to true.
    HelpAction(screenKey = "disputes/detail") { showHelp.value = true }
}
