/*
 * Fills a top bar's action row with a cart button that forwards clicks to onCartClick, followed by
 * a help action registered under the vendor catalog screen key.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

internal class TopBarActions(
    private val onCartClick: () -> Unit,
    private val showHelp: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        IconButton(
            onClick = onCartClick,
            content = {
                Icon(
                    imageVector = Icons.Default.ShoppingCart,
                    contentDescription = "Корзина",
                )
            },
        )
        // The click only sets the shared showHelp state to true; this class never resets it to
        // false, so whoever owns that state must.
        HelpAction(screenKey = "vendor/catalog", onClick = { showHelp.value = true })
    }
}
