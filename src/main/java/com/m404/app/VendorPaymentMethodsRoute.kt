/*
 * Shows the vendor payment methods. Back pops the stack, and every other destination goes through
 * the activity's navigateNative with the path and controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorPaymentMethodsScreen

/**
 * The activity is a parameter because path-based navigation is handed to it rather than resolved
 * in this route.
 */
@Composable
internal fun AnimatedContentScope.VendorPaymentMethodsRoute(navCtrl: NavHostController, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry, activity: MainActivity) =
    VendorPaymentMethodsScreen(
        onBack    = { navCtrl.popBackStack() },
        onNavigate = { path -> activity.navigateNative(path, navCtrl) },
    )
