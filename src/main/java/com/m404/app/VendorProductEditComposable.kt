/*
 * Shows the product form in edit mode for the product id taken from the back stack entry. On save,
 * it goes back to the product list route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.VendorProductFormScreen

internal class VendorProductEditComposable(
    private val navCtrl: NavHostController,
) {
    @Composable
    fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // If the arguments bundle or the id key is absent, this is an empty string, and the form
        // receives it unchanged.
        val productId = backStackEntry.arguments?.getString("id").orEmpty()
        VendorProductFormScreen(
            productId = productId,
            onBack = { navCtrl.popBackStack() },
            onSaved = {
                navCtrl.navigate("grossiste/products") {
                    // When a list entry is already on the stack, inclusive = true pops it and
                    // everything above it, so the new list entry does not sit on top of an older
                    // one.
                    popUpTo("grossiste/products") { inclusive = true }
                }
            },
        )
    }
}
