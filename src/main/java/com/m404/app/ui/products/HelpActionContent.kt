/*
 * Builds a row-scoped help action for the search screen that sets a shared show-help flag when
 * clicked.
 */
package com.m404.app.ui.products

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

internal class HelpActionContent(
    private val showHelp: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(row: RowScope) {
        // Remembered without keys, so the same click lambda is reused across recompositions.
        val onClick = remember { { showHelp.value = true } }
        HelpAction(screenKey = "search", onClick = onClick)
    }
}
