/*
 * Shows the ticket creation form, prefilled from the route's subject argument, and after creation
 * opens the new ticket's detail route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.support.SupportCreateScreen

internal class SupportCreateRouteContent(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(scope: NavBackStackEntry) {
        // A missing argument bundle or subject falls back to an empty subject, so the form still
        // opens.
        val prefilledSubject = scope.arguments?.getString("subject") ?: ""
        SupportCreateScreen(
            onBack = { navCtrl.popBackStack() },
            onTicketCreated = { ticketId ->
                navCtrl.navigate("help/$ticketId") {
                    // Keeps help but drops the create form, so back from the new ticket returns to
                    // the list.
                    popUpTo("help") { inclusive = false }
                }
            },
            initialSubject = prefilledSubject
        )
    }
}
