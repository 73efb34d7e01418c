/*
 * Shows the product list and wires its back, product, search and express callbacks to navigation
 * on the shared controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.products.ProductListScreen

class ProductListRoute(private val navCtrl: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Each callback is remembered with navCtrl as the key. Recompositions pass the same lambda
        // instances, and they are rebuilt only if the controller changes.
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        val onProductClick = remember(navCtrl) { { slug: String -> navCtrl.navigate("products/$slug") } }
        val onSearchClick = remember(navCtrl) { { navCtrl.navigate("search") } }
        val onExpressClick = remember(navCtrl) { { navCtrl.navigate("express/products") } }
        ProductListScreen(onBack, onProductClick, onSearchClick, onExpressClick)
    }
}
