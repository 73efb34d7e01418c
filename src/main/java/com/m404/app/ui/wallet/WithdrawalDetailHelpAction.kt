/*
 * A composable that places a help action keyed to "wallet/withdrawal" into a row and switches on a
 * shared help flag when tapped.
 */
package com.m404.app.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

internal class WithdrawalDetailHelpAction(
    private val showHelp: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {

        // The click only sets the flag to true, and nothing here sets it back to false.
        HelpAction(
            screenKey = "wallet/withdrawal",
            onClick = { showHelp.value = true }
        )

    }

}
