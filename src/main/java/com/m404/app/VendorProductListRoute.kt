/*
 * Hosts the vendor product list, mapping its back, add and edit actions to navigation calls.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorProductListScreen

/**
 * Add pushes vendor/products/create, and edit with id 7 pushes vendor/products/7/edit. After a
 * save, both form routes pop back to vendor/products inclusively.
 */
@Composable
internal fun AnimatedContentScope.VendorProductListRoute(navCtrl: NavHostController, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) =
    VendorProductListScreen(
        onBack   = { navCtrl.popBackStack() },
        onAdd    = { navCtrl.navigate("vendor/products/create") },
        onEdit   = { id -> navCtrl.navigate("vendor/products/$id/edit") },
    )
