/*
 * Shows one support ticket's details, chosen by the route's ticketId argument, with the back
 * action popping the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.support.SupportDetailScreen

internal class SupportDetailRouteContent(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(scope: NavBackStackEntry) {
        // Without a ticketId argument the function returns early and draws nothing for this
        // destination.
        val ticketId = scope.arguments?.getString("ticketId") ?: return
        SupportDetailScreen(
            ticketId = ticketId,
            onBack = { navCtrl.popBackStack() }
        )
    }
}
