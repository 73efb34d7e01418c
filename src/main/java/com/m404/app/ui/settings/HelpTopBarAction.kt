/*
 * Adds a help action keyed to the two-factor settings screen; tapping it opens help by setting the
 * caller's showHelp flag to true.
 */
package com.m404.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

@Composable
internal fun RowScope.HelpTopBarAction(showHelp: MutableState<Boolean>) {
    HelpAction(screenKey = "settings/2fa", onClick = { showHelp.value = true })
}
