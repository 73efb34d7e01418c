/*
 * Shows the reviews of the shop named by the slug route argument, with back popping the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.reviews.ShopReviewsScreen

class ShopReviewsDestination(private val navCtrl: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = content@{ backStackEntry ->
        val slug = backStackEntry.arguments?.getString("slug") ?: return@content
        ShopReviewsScreen(
            slug = slug,
            onBack = { navCtrl.popBackStack() }
        )
    }
}
