/*
 * Shows one admin support conversation, chosen by the ticketId route argument, with back mapped to
 * popping the NavHostController's stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.admin.AdminSupportDetailScreen

class AdminSupportDetailRoute(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // When the entry has no arguments or no ticketId string, the composable returns and
        // nothing is drawn.
        val id = entry.arguments?.getString("ticketId") ?: return
        AdminSupportDetailScreen(
            ticketId = id,
            onBack = { navCtrl.popBackStack() }
        )
    }
}
