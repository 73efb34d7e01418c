/*
 * Opens the product form in create mode by passing a null product id, and returns to the product
 * list after a save.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorProductFormScreen

/**
 * Passing null instead of an id is what sets this route apart from the edit route, which shares
 * the same form screen.
 */
@Composable
internal fun AnimatedContentScope.VendorProductCreateRoute(navCtrl: NavHostController, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) =
    VendorProductFormScreen(
        productId = null,
        onBack    = { navCtrl.popBackStack() },
        // Replaces the existing product list entry so the list is shown fresh
        onSaved   = { navCtrl.navigate("vendor/products") { popUpTo("vendor/products") { inclusive = true } } },
    )
