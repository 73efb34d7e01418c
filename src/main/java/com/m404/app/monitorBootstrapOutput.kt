/*
 * Reads Tor's standard output line by line and turns each parsed bootstrap percentage into a
 * Bootstrapping state. At 100 it sets Connected, resets the retry attempt counter, hands the
 * process to death monitoring and stops reading. If output ends or reading throws before Connected
 * is reached, the startup is reported as failed with false as the flag.
 */
package com.m404.app

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

private suspend fun monitorBootstrapOutput(manager: TorManager, process: Process) {
    try {
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            Log.d("TorManager", "Tor: $line")
            // Lines that hold no progress value parse to null and are only logged.
            val progress = TorManager.parseBootstrapProgress(line!!)
            if (progress != null) {
                manager._state.value = TorManager.TorState.Bootstrapping(progress)
                // Once fully bootstrapped, stop reading output and watch for the process dying instead
                if (progress >= 100) {
                    manager._state.value = TorManager.TorState.Connected
                    manager.retryAttempt = 0
                    manager.monitorProcessDeath(process)
                    break
                }
            }
            if (line!!.contains("[err]") || line!!.contains("[warn]")) {
                Log.w("TorManager", "Tor: $line")
            }
        }
        // Reaching here unconnected means output hit end of stream, so waitFor collects the exit
        // code for the failure message.
        if (manager._state.value !is TorManager.TorState.Connected) {
            val exitCode = process.waitFor()
            manager.onStartupFailure("Tor process exited with code $exitCode", false)
        }
    } catch (e: Exception) {
        // Exceptions after Connected are swallowed, so a running session is not reported as a
        // startup failure.
        if (manager._state.value !is TorManager.TorState.Connected) {
            manager.onStartupFailure(e.message ?: "Monitor error", false)
        }
    }
}
