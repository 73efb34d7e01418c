/*
 * Places a HelpAction in a row for the "groups/settings" string, and its click sets showHelp to
 * true so readers of that state recompose.
 */
package com.m404.app.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.HelpAction

@Composable
internal fun RowScope.GroupSettingsHelpAction(showHelp: MutableState<Boolean>) {
    HelpAction(
        "groups/settings",
        { showHelp.value = true }
    )
}
