/*
 * Connects the vendor accounting screen to the navigation controller, turning its back and
 * order-selection callbacks into back-stack operations.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorAccountingScreen

/**
 * An order id such as 42 becomes the route vendor/orders/42, which is pushed on top of accounting.
 */
@Composable
internal fun AnimatedContentScope.VendorAccountingRoute(navCtrl: NavHostController, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) =
    VendorAccountingScreen(
        onBack      = { navCtrl.popBackStack() },
        onOrderClick = { id -> navCtrl.navigate("vendor/orders/$id") },
    )
