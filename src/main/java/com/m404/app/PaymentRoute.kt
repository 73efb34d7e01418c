/*
 * Binds the payment destination to PaymentScreen. It reads the orderId string argument from the
 * back-stack entry and sends back and completion through the NavHostController.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.payment.PaymentScreen

internal class PaymentRoute(private val navCtrl: NavHostController) {

    // Shows nothing when the entry carries no order id.
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) = backStackEntry.arguments
        ?.getString("orderId")
        ?.let { orderId ->
            PaymentScreen(
                orderId = orderId,
                onBack = { navCtrl.popBackStack() },
                onDone = { id ->
                    navCtrl.navigate("orders/$id") {
                        // The new route is built from the id handed to onDone, not the entry's
                        // orderId. Entries are popped up to destination id 0, which stays, before
                        // orders/<id> opens.
                        popUpTo(0) { inclusive = false }
                    }
                },
            )
        } ?: Unit
}
