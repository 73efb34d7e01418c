package com.m404.app

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Does nothing unless Tor is connected and the user is authenticated; repeated calls do nothing
 * once pageLoaded is true.
 */
internal suspend fun mainScreenClientInit(
    scope: CoroutineScope,
    isAuthenticated: Boolean,
    activity: MainActivity,
    torState: State<TorManager.TorState>
) {
    // When Tor is connected + user is a client, initialize the client-specific services.
    if (torState.value is TorManager.TorState.Connected && isAuthenticated) {
        // Only proceed once the UI config reports the role "client"
        val config = MarketplaceApp.instance.uiConfigManager.config.value
        // A null config or user fails the role check, so nothing starts until the config arrives;
        // pageLoaded is set only after these calls.
        if (config?.user?.role == "client" && !activity.pageLoaded.value) {
            MarketplaceApp.instance.uiConfigManager.initialize()
            MarketplaceApp.instance.helpManager.initialize()
            MarketplaceApp.instance.uiConfigManager.startPeriodicRefresh()
            // Initialize push notifications
            MarketplaceApp.instance.pushNotificationManager.initialize()
            // Mark as loaded to prevent repeated initialization
            activity.pageLoaded.value = true
            // Load client pages in background
            scope.launch { activity.loadClientPages() }
        }
    }
}
