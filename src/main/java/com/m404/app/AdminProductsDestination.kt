/*
 * Renders the admin products screen as a navigation destination. Its back action pops the back
 * stack, and its featured action navigates to the featured-products route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminProductsScreen

internal class AdminProductsDestination(
    private val navCtrl: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navCtrl) {
            { navCtrl.popBackStack() }
        }
        // The featured route is pushed on top of this entry, so going back from there returns
        // here. The lambda is remembered per navCtrl so it stays stable across recompositions.
        val onFeaturedClick: () -> Unit = remember(navCtrl) {
            { navCtrl.navigate("admin/products/featured") }
        }

        AdminProductsScreen(
            onBack = onBack,
            onFeaturedClick = onFeaturedClick
        )
    }
}
