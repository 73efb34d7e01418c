/*
 * Provides a row action for checkout help that, when HelpAction is clicked, sets the shared
 * showHelp state to true.
 */
package com.m404.app.ui.checkout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

internal class CheckoutHelpAction(
    private val showHelp: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    public override fun invoke(rowScope: RowScope) {
        // Remembered so the same click lambda is reused across recompositions; it only sets the
        // flag to true and never clears it.
        val onHelpClick = remember { { showHelp.value = true } }
        HelpAction(screenKey = "checkout", onHelpClick)
    }
}
