/*
 * Shows the vendor promo code list as a navigation destination and routes its create and edit
 * actions to the form screens through the shared NavHostController.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.VendorPromoListScreen

internal class VendorPromoListDestination(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Edit embeds the code id as a path segment between vendor/promo-codes/ and /edit, while
        // create pushes a fixed route carrying no id.
        VendorPromoListScreen(
            onBack = { navCtrl.popBackStack() },
            onCreateCode = { navCtrl.navigate("vendor/promo-codes/create") },
            onEditCode = { id -> navCtrl.navigate("vendor/promo-codes/$id/edit") },
        )
    }
}
