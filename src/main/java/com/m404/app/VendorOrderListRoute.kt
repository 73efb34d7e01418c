/*
 * Hosts the vendor order list and maps its three callbacks onto the navigation controller: going
 * back, opening an order and opening pickup.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorOrderListScreen

/**
 * Order detail and pickup routes are pushed on top of this list rather than replacing it.
 */
@Composable
internal fun AnimatedContentScope.VendorOrderListRoute(navCtrl: NavHostController, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) =
    VendorOrderListScreen(
        onBack      = { navCtrl.popBackStack() },
        onOrderClick = { id -> navCtrl.navigate("vendor/orders/$id") },
        onPickup    = { navCtrl.navigate("vendor/pickup") },
    )
