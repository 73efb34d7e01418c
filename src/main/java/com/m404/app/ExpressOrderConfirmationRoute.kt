/*
 * Shows the express order confirmation for the orderId taken from the back-stack arguments, and
 * sends the user on to that order's details.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.express.ExpressOrderConfirmationScreen

@Composable
internal fun AnimatedContentScope.ExpressOrderConfirmationRoute(
    navCtrl: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Without an orderId argument nothing is composed: the route returns early and the screen
    // stays empty.
    val orderId = backStackEntry.arguments?.getString("orderId") ?: return
    ExpressOrderConfirmationScreen(
        orderId = orderId,
        onBack = { navCtrl.popBackStack() },
        onOrderDetails = { id ->
            navCtrl.navigate("orders/$id") {
                // Pop everything down to the root of the graph
                popUpTo(0) { inclusive = false }
            }
        }
    )
}
