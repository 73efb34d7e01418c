/*
 * Returns the manager's onion connectivity probe result unchanged, true meaning success.
 */
package com.m404.app

private suspend fun ensureConnectedCircuitsOk(manager: TorManager): Boolean {
    return manager.probeOnionConnectivity()
}
