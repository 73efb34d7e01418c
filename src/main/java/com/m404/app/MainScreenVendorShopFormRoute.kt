/*
 * Shows the vendor shop form in edit mode and, when the shop is reset, goes back to the grossiste
 * shop screen.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.VendorShopFormScreen

class MainScreenVendorShopFormRoute(private val navCtrl: NavHostController) {
    @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        VendorShopFormScreen(
            isCreateMode = false,
            onBackClick = remember(navCtrl) { { navCtrl.popBackStack(); Unit } },
            onShopReset = remember(navCtrl) { {
                // Popping grossiste/shop inclusively before navigating to it removes the old shop
                // entry and this form, then pushes a fresh shop entry, so no duplicate is stacked.
                navCtrl.navigate("grossiste/shop") {
                    popUpTo("grossiste/shop") { inclusive = true }
                }
            } },
        )
    }
}
