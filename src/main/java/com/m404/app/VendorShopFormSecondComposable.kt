/*
 * Hosts VendorShopFormScreen in create mode, where isCreateMode is true; apart from that flag, its
 * callbacks match the edit-mode form destination.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorShopFormScreen

internal class VendorShopFormSecondComposable(private val navCtrl: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack = remember(navCtrl) { { navCtrl.popBackStack(); Unit } }
        // If vendor/shop is on the stack, it and every entry above it are popped first, leaving a
        // single new vendor/shop. If it is absent, nothing is popped and the route is simply
        // pushed.
        val onShopReset = remember(navCtrl) {
            { navCtrl.navigate("vendor/shop") { popUpTo("vendor/shop") { inclusive = true } }; Unit }
        }
        VendorShopFormScreen(
            isCreateMode = true,
            onBackClick = onBack,
            onShopReset = onShopReset,
        )
    }
}
