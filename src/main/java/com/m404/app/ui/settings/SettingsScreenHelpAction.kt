/*
 * Places the shared help action, keyed "settings", in a row; tapping it sets the caller's
 * showHelpDelegate to true, and nothing here sets it back.
 */
package com.m404.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.m404.app.ui.components.HelpAction

@Composable
internal fun RowScope.SettingsScreenHelpAction(
    showHelpDelegate: MutableState<Boolean>,
) {
    HelpAction(screenKey = "settings") { showHelpDelegate.value = true }
}
