/*
 * Reads a product slug and optional express and pickup arguments from the back stack entry. It
 * then shows the product detail screen with navigation and share callbacks.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.products.ProductDetailScreen

class ProductDetailRoute(private val navCtrl: NavHostController, private val activity: MainActivity) {
    @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without a slug the route returns early and draws nothing.
        val slug = backStackEntry.arguments?.getString("slug") ?: return
        val expressZoneId = backStackEntry.arguments?.getString("expressZoneId")
        // Non-numeric text such as "abc" becomes null instead of throwing.
        val expressSurcharge = backStackEntry.arguments?.getString("expressSurcharge")?.toDoubleOrNull()
        // Strict parsing accepts only "true" or "false". "True", other text or a missing value all
        // end up false.
        val supportsPickup = backStackEntry.arguments?.getString("supportsPickup")?.toBooleanStrictOrNull() ?: false
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        val onProductClick = remember(navCtrl) { { newSlug: String -> navCtrl.navigate("products/$newSlug") } }
        val onShopClick = remember(navCtrl) { { shopSlug: String -> navCtrl.navigate("shops/$shopSlug") } }
        // Sharing opens the activity's chat picker instead of navigating.
        val onShare = remember(activity) { { type: String, shareSlug: String -> activity.showShareToChatPicker(type, shareSlug) } }
        ProductDetailScreen(slug, expressZoneId, expressSurcharge, supportsPickup, onBack, onProductClick, onShopClick, onShare)
    }
}
