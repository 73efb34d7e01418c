/*
 * Shows the search screen with a back callback that pops the stack and a product callback that
 * opens products/{slug}.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.products.SearchScreen

class SearchRoute(private val navCtrl: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        // Picking a result pushes the detail route on top of search, so Back returns to the
        // results.
        val onProductClick = remember(navCtrl) { { slug: String -> navCtrl.navigate("products/$slug") } }
        SearchScreen(onBack, onProductClick)
    }
}
