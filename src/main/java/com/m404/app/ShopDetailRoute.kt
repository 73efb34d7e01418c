/*
 * Reads the shop slug from the back stack entry and shows the shop detail screen. Product and
 * review taps go through navigation, and sharing goes through the activity.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.shops.ShopDetailScreen

class ShopDetailRoute(private val navCtrl: NavHostController, private val activity: MainActivity) {
    @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing slug ends the call early and leaves the destination empty.
        val slug = backStackEntry.arguments?.getString("slug") ?: return
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        val onProductClick = remember(navCtrl) { { productSlug: String -> navCtrl.navigate("products/$productSlug") } }
        // The reviews route sits under the shop. For example, slug "abc" gives shops/abc/reviews.
        val onReviewsClick = remember(navCtrl) { { shopSlug: String -> navCtrl.navigate("shops/$shopSlug/reviews") } }
        val onShare = remember(activity) { { type: String, shareSlug: String -> activity.showShareToChatPicker(type, shareSlug) } }
        ShopDetailScreen(slug, onBack, onProductClick, onReviewsClick, onShare)
    }
}
