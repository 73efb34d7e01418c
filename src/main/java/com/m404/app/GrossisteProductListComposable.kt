/*
 * Shows the wholesaler product list screen and maps its three callbacks to navigation. Back pops
 * the stack, create pushes a fixed create route, and edit pushes a route that holds the product
 * id.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.grossiste.GrossisteProductListScreen

internal class GrossisteProductListComposable(
    private val navCtrl: NavHostController,
) {
    @Composable
    fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        // For id 7, edit pushes the route grossiste/products/7/edit.
        GrossisteProductListScreen(
            onBack = { navCtrl.popBackStack() },
            onCreate = { navCtrl.navigate("grossiste/products/create") },
            onEdit = { id -> navCtrl.navigate("grossiste/products/$id/edit") },
        )
    }
}
