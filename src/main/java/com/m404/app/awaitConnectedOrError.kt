/*
 * Suspends until the manager's state flow emits Connected or Error, then returns that state.
 */
package com.m404.app

import kotlinx.coroutines.flow.first

private suspend fun awaitConnectedOrError(manager: TorManager): TorManager.TorState = manager.state.first {
    it is TorManager.TorState.Connected || it is TorManager.TorState.Error
}
