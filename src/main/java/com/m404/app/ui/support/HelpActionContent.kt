/*
 * Puts the help action for the "support" screen into a row; tapping it opens help by setting a
 * shared boolean state that the owner of that state reads.
 */
package com.m404.app.ui.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

class HelpActionContent(
    private val showHelpDelegate: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit
{
    @Composable
    override fun invoke(scope: RowScope) {
        HelpAction(
            screenKey = "support",
            onClick = remember {
                {
                    // Writing true here recomposes whatever reads this state.
                    this.showHelpDelegate.value = true
                }
            },
        )
    }
}
