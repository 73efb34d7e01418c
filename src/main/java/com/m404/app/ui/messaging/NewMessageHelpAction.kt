/*
 * Places a help action in a row with the "messages/new" identifier, and a tap sets the shared
 * showHelp state to true.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.m404.app.ui.components.HelpAction

private class NewMessageHelpAction(
    private val showHelp: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Created once and kept across recompositions, so HelpAction always gets the same
        // callback.
        val showHelpAction = remember { { showHelp.value = true } }
        val onShowHelpChange = showHelpAction
        HelpAction("messages/new", onShowHelpChange)
    }
}
