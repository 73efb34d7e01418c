/*
 * Opens the vendor promo form in create mode and, once saved, returns to the promo code list
 * through the shared NavHostController.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.VendorPromoFormScreen

internal class VendorPromoFormCreateDestination(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A null promoCodeId is what separates this create destination from the edit one, which
        // passes an id.
        VendorPromoFormScreen(
            promoCodeId = null,
            onBack = { navCtrl.popBackStack() },
            onSaved = {
                navCtrl.navigate("vendor/promo-codes") {
                    // Popping the existing vendor/promo-codes entry inclusively before navigating
                    // to it again drops the form and replaces the list with a fresh copy instead
                    // of stacking a second one.
                    popUpTo("vendor/promo-codes") { inclusive = true }
                }
            },
        )
    }
}
