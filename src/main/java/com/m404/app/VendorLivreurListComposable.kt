/*
 * Shows the vendor's livreur list screen. Its only navigation hook, back, pops the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class VendorLivreurListComposable(
    val navCtrl: NavHostController
) {
    /**
     * Not an operator, so callers must call it by name.
     */
    @Composable
    fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        com.m404.app.ui.vendor.VendorLivreurListScreen(
            onBack = { navCtrl.popBackStack() }
        )
    }
}
