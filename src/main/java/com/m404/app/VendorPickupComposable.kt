/*
 * Shows the vendor pickup screen. Its single callback, back, pops the navigation stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class VendorPickupComposable(
    val navCtrl: NavHostController
) {
    /**
     * Declared without operator, so callers must use invoke by name.
     */
    @Composable
    fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        com.m404.app.ui.vendor.VendorPickupScreen(
            onBack = { navCtrl.popBackStack() }
        )
    }
}
