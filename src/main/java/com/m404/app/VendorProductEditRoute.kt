/*
 * Opens the same product form in edit mode with the product id read from the route arguments, then
 * returns to a fresh list after saving.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorProductFormScreen

/**
 * An absent id argument yields an empty string rather than null, which keeps it distinct from the
 * null that the create route passes.
 */
@Composable
internal fun AnimatedContentScope.VendorProductEditRoute(navCtrl: NavHostController, backStackEntry: NavBackStackEntry) =
    VendorProductFormScreen(
        productId = backStackEntry.arguments?.getString("id").orEmpty(),
        onBack    = { navCtrl.popBackStack() },
        // Replaces the existing product list entry so the list is shown fresh
        onSaved   = { navCtrl.navigate("vendor/products") { popUpTo("vendor/products") { inclusive = true } } },
    )
