/*
 * Shows the vendor payment methods screen. Back pops the stack, and any path the screen requests
 * goes to the activity's navigateNative together with this controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.VendorPaymentMethodsScreen

/**
 * The activity is kept so that path requests are routed through navigateNative instead of calling
 * navCtrl.navigate directly.
 */
internal class VendorPaymentMethodsComposable(
    private val navCtrl: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        VendorPaymentMethodsScreen(
            onBack = { navCtrl.popBackStack() },
            onNavigate = { path -> activity.navigateNative(path, navCtrl) },
        )
    }
}
