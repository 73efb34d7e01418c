package com.m404.app.ui.grossiste

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

/** The help action of a wholesaler screen ("grossiste", "grossiste/orders"). */
@Composable
internal fun RowScope.GrossisteHelpAction(showHelp: MutableState<Boolean>, screenKey: String = "grossiste") {
    // Remembered so HelpAction gets the same lambda on every recomposition. It only ever opens
    // help; nothing here sets showHelp back to false.
    val onClick = remember { { showHelp.value = true } }
    HelpAction(screenKey, onClick)
}
