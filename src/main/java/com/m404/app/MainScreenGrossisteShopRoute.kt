/*
 * Shows the grossiste shop screen and maps its actions onto routes of the shared
 * NavHostController, with each callback remembered per controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.grossiste.GrossisteShopScreen

class MainScreenGrossisteShopRoute(private val navCtrl: NavHostController) {
    @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Editing the main shop and adding a sub-shop use the same form and create routes that the
        // dashboard offers, so both screens lead to one pair of destinations.
        GrossisteShopScreen(
            onBack = remember(navCtrl) { { navCtrl.popBackStack(); Unit } },
            onEditMainShop = remember(navCtrl) { { navCtrl.navigate("grossiste/shop/form") } },
            onAddSubShop = remember(navCtrl) { { navCtrl.navigate("grossiste/shop/create") } },
            onOpenShop = remember(navCtrl) { { slug -> navCtrl.navigate("shops/$slug") } },
        )
    }
}
