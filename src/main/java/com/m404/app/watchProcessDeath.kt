/*
 * Blocks until the Tor process exits, then reports a failure with true as the flag, but only if
 * the state is still Connected.
 */
package com.m404.app

import android.util.Log

private suspend fun watchProcessDeath(manager: TorManager, process: Process) {
    try {
        process.waitFor()
        // If the state has already left Connected when the process exits, nothing is reported.
        if (manager._state.value is TorManager.TorState.Connected) {
            Log.e("TorManager", "Tor process died unexpectedly")
            manager.onStartupFailure("Tor process terminated unexpectedly", true)
        }
    } catch (_: Exception) {
    }
}
