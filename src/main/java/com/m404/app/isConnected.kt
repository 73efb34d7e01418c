/*
 * Returns true only when the given Tor state is the Connected variant.
 */
package com.m404.app

private suspend fun isConnected(state: TorManager.TorState): Boolean = state is TorManager.TorState.Connected
