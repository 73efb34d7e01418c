/*
 * Shows the wholesaler order list screen and turns its callbacks into navigation. Back pops the
 * stack, and opening an order pushes a detail route built from that order's id.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.grossiste.GrossisteOrderListScreen

internal class GrossisteOrderListComposable(
    private val navCtrl: NavHostController,
) {
    @Composable
    fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        // For id 42, opening the order pushes the route grossiste/orders/42.
        GrossisteOrderListScreen(
            onBack = { navCtrl.popBackStack() },
            onOpenDetail = { id -> navCtrl.navigate("grossiste/orders/$id") },
        )
    }
}
