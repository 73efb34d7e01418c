/*
 * Refetches the UI config when Tor moves from Reconnecting to Connected, remembering the last seen
 * state across calls.
 */
package com.m404.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun mainScreenTorReconnect(previousTorState: MutableState<TorManager.TorState>, torState: State<TorManager.TorState>) {
    // Detect Reconnecting -> Connected transition and refresh config
    if (previousTorState.value is TorManager.TorState.Reconnecting && torState.value is TorManager.TorState.Connected) {
        MarketplaceApp.instance.uiConfigManager.fetchConfig()
    }
    // Updated on every call so the next call compares against this state.
    previousTorState.value = torState.value
}
