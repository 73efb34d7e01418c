/*
 * Shows the same product form in create mode by passing a null product id. Back pops the stack,
 * and a successful save returns to the product list route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.VendorProductFormScreen

internal class VendorProductFormComposable(
    private val navCtrl: NavHostController,
) {
    @Composable
    fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        VendorProductFormScreen(
            productId = null,
            onBack = { navCtrl.popBackStack() },
            onSaved = {
                navCtrl.navigate("grossiste/products") {
                    // If the list is on the stack, this pops that list entry and the form above it
                    // before pushing a new one, which leaves a single list entry.
                    popUpTo("grossiste/products") { inclusive = true }
                }
            },
        )
    }
}
