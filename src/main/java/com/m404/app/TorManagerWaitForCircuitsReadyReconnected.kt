package com.m404.app

import kotlinx.coroutines.flow.first

/**
 * Suspends until the state flow emits [TorManager.TorState.Connected] and returns that state.
 */
internal suspend fun TorManager.waitForReconnectedState(): TorManager.TorState {
    // If the flow completes without emitting Connected, first throws NoSuchElementException.
    return state.first { it is TorManager.TorState.Connected }
}
