/*
 * Shows one order and turns each action of the screen into a route built from the order id. The
 * shop id is added for reviews and disputes.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.orders.OrderDetailScreen

class OrderDetailDestination(private val navCtrl: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = content@{ backStackEntry ->
        val orderId = backStackEntry.arguments?.getString("orderId") ?: return@content
        // Actions only build route strings; for example, onReview with order 12 and shop 7
        // navigates to orders/12/review/7. The entry's saved state is passed in so the screen can
        // read the "review_submitted" flag that the review destination sets when it was opened
        // from here.
        OrderDetailScreen(
            orderId = orderId,
            onBack = { navCtrl.popBackStack() },
            onPayment = { id -> navCtrl.navigate("payment/$id") },
            onReview = { oid, shopId -> navCtrl.navigate("orders/$oid/review/$shopId") },
            onDispute = { oid, shopId -> navCtrl.navigate("orders/$oid/dispute/$shopId") },
            onPickup = { oid -> navCtrl.navigate("orders/$oid/pickup") },
            onExpress = { oid -> navCtrl.navigate("express/confirmation/$oid") },
            savedStateHandle = backStackEntry.savedStateHandle
        )
    }
}
