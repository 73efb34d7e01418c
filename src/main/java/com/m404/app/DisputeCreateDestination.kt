/*
 * Shows the dispute form for the order and shop ids in the route arguments. Back pops the stack,
 * and a created dispute opens its detail route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.disputes.DisputeCreateScreen

class DisputeCreateDestination(private val navCtrl: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = content@{ backStackEntry ->
        val orderId = backStackEntry.arguments?.getString("orderId") ?: return@content
        val shopId = backStackEntry.arguments?.getString("shopId") ?: return@content
        // A missing argument returns early above, so this screen only runs with both ids present.
        DisputeCreateScreen(
            orderId = orderId,
            shopId = shopId,
            onBack = { navCtrl.popBackStack() },
            onDisputed = { disputeId ->
                navCtrl.navigate("disputes/$disputeId") {
                    // Pops the stack down to the orders entry and keeps that entry, so back from
                    // the new dispute detail returns to orders and skips the form.
                    popUpTo("orders") { inclusive = false }
                }
            }
        )
    }
}
