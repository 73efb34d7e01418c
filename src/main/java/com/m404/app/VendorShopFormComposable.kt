/*
 * Shows the shop form in create mode, and back pops the stack. A shop reset navigates to the shop
 * route after popping any existing shop entry and everything above it, so only one shop entry
 * remains.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.VendorShopFormScreen

private class VendorShopFormComposable(
    private val navCtrl: NavHostController,
) {
    @Composable
    fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        VendorShopFormScreen(
            isCreateMode = true,
            onBackClick = { navCtrl.popBackStack() },
            onShopReset = {
                navCtrl.navigate("grossiste/shop") { popUpTo("grossiste/shop") { inclusive = true } }
            },
        )
    }
}
