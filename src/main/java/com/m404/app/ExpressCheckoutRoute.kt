/*
 * Wires the express checkout screen to navigation: back pops the stack, and each of the three
 * outcomes navigates to a route built from the order id.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.express.ExpressCheckoutScreen

@Composable
internal fun AnimatedContentScope.ExpressCheckoutRoute(
    navCtrl: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    ExpressCheckoutScreen(
        onBack = { navCtrl.popBackStack() },
        onNavigateToPayment = { orderId ->
            navCtrl.navigate("payment/$orderId") {
                // Removing express/cart inclusively means back from payment cannot return to the
                // finished cart; the confirmation and pickup routes below clear it the same way.
                popUpTo("express/cart") { inclusive = true }
            }
        },
        onNavigateToConfirmation = { orderId ->
            navCtrl.navigate("express/confirmation/$orderId") {
                popUpTo("express/cart") { inclusive = true }
            }
        },
        onNavigateToTracking = { orderId ->
            navCtrl.navigate("orders/$orderId/pickup") {
                popUpTo("express/cart") { inclusive = true }
            }
        }
    )
}
