/*
 * Shows the wholesaler order detail screen for one back stack entry. It reads the order id from
 * the entry's arguments and pops the back stack when the screen asks to go back.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.grossiste.GrossisteOrderDetailScreen

internal class GrossisteOrderDetailComposable(
    private val navCtrl: NavHostController,
) {
    @Composable
    fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // If the arguments bundle or the id key is missing, this gives an empty string rather than
        // null.
        val orderId = backStackEntry.arguments?.getString("id").orEmpty()
        GrossisteOrderDetailScreen(
            orderId = orderId,
            onBack = { navCtrl.popBackStack() },
        )
    }
}
