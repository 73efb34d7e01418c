/*
 * Shows the shop list with a back callback that pops the stack and a shop callback that opens
 * shops/{slug}.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.shops.ShopListScreen

class ShopListRoute(private val navCtrl: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        // For slug "abc", the tap navigates to shops/abc.
        val onShopClick = remember(navCtrl) { { shopSlug: String -> navCtrl.navigate("shops/$shopSlug") } }
        ShopListScreen(onBack, onShopClick)
    }
}
