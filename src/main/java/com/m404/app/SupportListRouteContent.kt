/*
 * Shows the support ticket list, with back popping the stack and the create and ticket-click
 * actions pushing help routes.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.support.SupportListScreen

internal class SupportListRouteContent(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(scope: NavBackStackEntry) {
        // For example, ticket id 42 becomes the route help/42.
        SupportListScreen(
            onBack = { navCtrl.popBackStack() },
            onCreateTicket = { navCtrl.navigate("help/create") },
            onTicketClick = { id -> navCtrl.navigate("help/$id") }
        )
    }
}
