/*
 * Builds the vendor shop destination by wiring VendorShopScreen's back, shop form, shop creation
 * and shop-open callbacks to the NavHostController, each remembered per controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorShopScreen

internal class VendorShopComposable(private val navCtrl: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The trailing Unit makes these lambdas infer () -> Unit instead of returning the result
        // of popBackStack or navigate.
        val onBack = remember(navCtrl) { { navCtrl.popBackStack(); Unit } }
        val onShopFormClick = remember(navCtrl) { { navCtrl.navigate("vendor/shop/form"); Unit } }
        val onShopCreateClick = remember(navCtrl) { { navCtrl.navigate("vendor/shop/create"); Unit } }
        // With no expected type to infer from, the slug parameter must be typed explicitly; slug x
        // opens shops/x.
        val onShopClick = remember(navCtrl) { { slug: String -> navCtrl.navigate("shops/$slug"); Unit } }
        VendorShopScreen(
            onBackClick = onBack,
            onShopFormClick = onShopFormClick,
            onShopCreateClick = onShopCreateClick,
            onShopClick = onShopClick,
        )
    }
}
