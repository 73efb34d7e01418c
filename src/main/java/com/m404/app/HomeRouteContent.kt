/*
 * Shows the home screen and turns its four click callbacks into navigation: product and category
 * slugs are appended to their route prefixes, and each see-all action opens a list route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.home.HomeScreen

internal class HomeRouteContent(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(scope: NavBackStackEntry) {
        // For example, a product slug "shoes" yields the route products/shoes, which is pushed on
        // top of home.
        HomeScreen(
            onProductClick = { slug -> navCtrl.navigate("products/$slug") },
            onCategoryClick = { slug -> navCtrl.navigate("category/$slug") },
            onSeeAllProducts = { navCtrl.navigate("products") },
            onSeeAllCategories = { navCtrl.navigate("categories") }
        )
    }
}
