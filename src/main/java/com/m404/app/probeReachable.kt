/*
 * Returns the manager's onion connectivity probe result directly, like ensureConnectedCircuitsOk.
 */
package com.m404.app

private suspend fun probeReachable(manager: TorManager): Boolean {
    return manager.probeOnionConnectivity()
}
