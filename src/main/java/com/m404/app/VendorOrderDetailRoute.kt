/*
 * Shows one vendor order, reading its id from the current back-stack entry and returning by
 * popping that entry.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorOrderDetailScreen

/**
 * A missing id argument becomes an empty string, so the screen always receives a non-null orderId.
 */
@Composable
internal fun AnimatedContentScope.VendorOrderDetailRoute(navCtrl: NavHostController, backStackEntry: NavBackStackEntry) =
    VendorOrderDetailScreen(
        orderId   = backStackEntry.arguments?.getString("id").orEmpty(),
        onBack    = { navCtrl.popBackStack() },
    )
