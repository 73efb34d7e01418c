/*
 * Binds the order list destination to OrderListScreen, where back pops the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.orders.OrderListScreen

internal class OrdersRoute(private val navCtrl: NavHostController) {

    /**
     * Picking an order pushes orders/<id> above the list, so 7 gives orders/7 and back returns
     * here.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) = OrderListScreen(
        onBack = { navCtrl.popBackStack() },
        onOrder = { orderId -> navCtrl.navigate("orders/$orderId") },
    )
}
