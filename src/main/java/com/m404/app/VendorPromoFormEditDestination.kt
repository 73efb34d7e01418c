/*
 * Opens the vendor promo form for an existing code, reading the id from the back-stack entry, and
 * on save returns to a fresh promo code list.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.VendorPromoFormScreen

internal class VendorPromoFormEditDestination(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Reads the id argument; when the arguments bundle or key is absent it falls back to an
        // empty string, so promoCodeId is never null here.
        val id = backStackEntry.arguments?.getString("id") ?: ""
        VendorPromoFormScreen(
            promoCodeId = id,
            onBack = { navCtrl.popBackStack() },
            onSaved = {
                navCtrl.navigate("vendor/promo-codes") {
                    // Same inclusive pop as on create: the old list entry and the form go, so the
                    // list is not stacked twice after saving.
                    popUpTo("vendor/promo-codes") { inclusive = true }
                }
            },
        )
    }
}
