/*
 * Renders the admin alerts screen as an animated navigation destination, passing it the app-wide
 * HTTP client and turning its back and order callbacks into calls on the shared NavHostController.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.network.TorAwareHttpClient
import com.m404.app.ui.admin.AdminAlertsScreen

class AdminAlertsRoute(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val torAware: TorAwareHttpClient = MarketplaceApp.instance.httpClient
        // An order id of 42 navigates to admin/orders/42.
        AdminAlertsScreen(
            httpClient = torAware,
            onBack = { navCtrl.popBackStack() },
            onNavigateToOrder = { orderId -> navCtrl.navigate("admin/orders/$orderId") }
        )
    }
}
