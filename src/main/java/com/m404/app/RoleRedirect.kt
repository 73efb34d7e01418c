package com.m404.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.m404.app.config.UIConfig

// ── Role-based redirect after authentication ──
// When authenticated, reads the user role from uiConfig and redirects to the
// matching home screen.
// The hasRedirectedAfterLogin guard prevents re-triggering on uiConfig refreshes.
// Only redirects from "messages".

fun roleRedirect(
    isAuthenticated: Boolean,
    uiConfig: UIConfig?,
    nav: NavHostController,
    hasRedirectedAfterLogin: MutableState<Boolean>,
) {
    if (isAuthenticated && uiConfig != null && !hasRedirectedAfterLogin.value) {
        // A missing user or role counts as client, which never redirects.
        val role = uiConfig.user?.role ?: "client"
        val currentRoute = nav.currentBackStackEntry?.destination?.route
        if (role != "client" && currentRoute == "messages") {
            val target = when (role) {
                "grossiste" -> "grossiste"
                "vendor" -> "vendor"
                "admin" -> "admin"
                else -> "home"
            }
            nav.navigate(target) {
                // Removing "messages" keeps Back from returning to it.
                popUpTo("messages") { inclusive = true }
            }
        }
        // Set even when no navigation happened, so later uiConfig refreshes never redirect.
        hasRedirectedAfterLogin.value = true
    }
}
