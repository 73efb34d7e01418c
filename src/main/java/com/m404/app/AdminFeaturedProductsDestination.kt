/*
 * Renders the admin featured-products screen as a navigation destination, and its back action pops
 * the host's back stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminFeaturedProductsScreen

internal class AdminFeaturedProductsDestination(
    private val navCtrl: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The lambda is remembered per navCtrl, so recompositions give the screen the same
        // instance. The Boolean that popBackStack returns is discarded, because the callback type
        // returns Unit.
        val onBack: () -> Unit = remember(navCtrl) {
            { navCtrl.popBackStack() }
        }

        AdminFeaturedProductsScreen(
            onBack = onBack
        )
    }
}
