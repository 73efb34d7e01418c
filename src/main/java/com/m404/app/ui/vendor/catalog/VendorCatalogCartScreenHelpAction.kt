/*
 * Supplies the cart screen's app-bar action: a HelpAction keyed to the route string whose click
 * sets the shared showHelp state to true.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

/**
 * Действие в AppBar: иконка помощи для роута `vendor/catalog/cart`.
 */
internal class VendorCatalogCartScreenHelpAction(
    private val showHelp: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        // With no keys, remember builds the click lambda once and reuses it on every
        // recomposition.
        HelpAction(screenKey = "vendor/catalog/cart", onClick = remember<Function0<Unit>>({
            { showHelp.value = true }
        }))
    }
}
