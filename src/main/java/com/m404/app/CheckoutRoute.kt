/*
 * Binds the checkout destination to CheckoutScreen. Back pops the stack, and a placed order opens
 * the payment route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.checkout.CheckoutScreen

internal class CheckoutRoute(private val navCtrl: NavHostController) {

    /**
     * On placement, the order id goes into the route, so 42 gives payment/42. popUpTo cart
     * inclusive drops cart and everything above it, so back from payment skips them.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) = CheckoutScreen(
        onBack = { navCtrl.popBackStack() },
        onPlaced = { orderId -> navCtrl.navigate("payment/$orderId") { popUpTo("cart") { inclusive = true } } },
    )
}
