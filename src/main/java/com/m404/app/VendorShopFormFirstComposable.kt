/*
 * Hosts VendorShopFormScreen in edit mode, where isCreateMode is false. Back pops the stack, and
 * reset returns to the shop page.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorShopFormScreen

internal class VendorShopFormFirstComposable(private val navCtrl: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack = remember(navCtrl) { { navCtrl.popBackStack(); Unit } }
        // popUpTo with inclusive removes the existing vendor/shop entry and everything above it,
        // this form included, before pushing a fresh vendor/shop, so only one copy remains.
        val onShopReset = remember(navCtrl) {
            { navCtrl.navigate("vendor/shop") { popUpTo("vendor/shop") { inclusive = true } }; Unit }
        }
        VendorShopFormScreen(
            isCreateMode = false,
            onBackClick = onBack,
            onShopReset = onShopReset,
        )
    }
}
