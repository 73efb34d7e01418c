/*
 * Wraps a back callback as a parameterless composable that draws an icon button calling it on tap.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Кнопка «назад» в навигационном слоте TopAppBar.
 */
internal class VendorCatalogCartScreenBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // onBack is passed straight through as the click handler, with shared content drawn
        // inside.
        IconButton(
            onClick = onBack,
            content = ComposableSingletons.VendorCatalogCartScreenKt.lambda2
        )
    }
}
