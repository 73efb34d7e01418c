/*
 * Builds the cart top bar's trailing actions; each button only sets one of the shared visibility
 * flags, leaving the display to whoever reads them.
 */
package com.m404.app.ui.cart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

/**
 * Trailing top-bar actions:
 * - clear-cart button when content loaded + not clearing
 * - help action always
 */
internal class TopAppBarActions(
    private val cartState: State<CartViewModel.UiState>,
    private val clearDialogVisible: MutableState<Boolean>,
    private val helpVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the State here subscribes this composable, so the delete button appears or
        // disappears as the cart state changes.
        if (cartState.value is CartViewModel.UiState.Content) {
            // A State's value cannot be smart-cast, so it is cast again explicitly.
            val state = cartState.value as CartViewModel.UiState.Content
            // Hidden during a clear so it cannot be tapped again mid-clear.
            if (!state.isClearing) {
                IconButton(
                    onClick = remember {
                        { clearDialogVisible.value = true }
                    },
                    content = { Icon(Icons.Default.Delete, contentDescription = null) },
                )
            }
        }
        // Shown whatever the cart state.
        HelpAction(
            screenKey = "cart",
            onClick = remember {
                { helpVisible.value = true }
            },
        )
    }
}
