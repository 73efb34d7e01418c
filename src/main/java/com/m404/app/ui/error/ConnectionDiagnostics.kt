/*
 * Maps an error message and an online flag to one ConnectionErrorType by keyword matching. Being
 * offline wins over any message, and ServerUnreachable is the fallback when no keyword matches.
 */
package com.m404.app.ui.error

object ConnectionDiagnostics {

    // Error message fragments, matched case-insensitively; proxy issues are checked before Tor issues.
    private val proxyKeywords = listOf(
        "port", "still in use", "process exited", "process terminated",
        "Permission denied", "libtor", "binary",
    )

    private val torKeywords = listOf(
        "bootstrap", "timeout", "Timeout waiting", "circuit", "Monitor error",
    )

    fun diagnose(errorMessage: String, isOnline: Boolean): ConnectionErrorType {
        if (!isOnline) return ConnectionErrorType.NoInternet

        val msg = errorMessage.lowercase()

        // Proxy keywords must begin at a word boundary, so "port" matches "port in use" but not
        // "support"; Tor keywords below use plain substring matching.
        if (proxyKeywords.any { Regex("\\b" + Regex.escape(it.lowercase())).containsMatchIn(msg) }) {
            return ConnectionErrorType.ProxyIssue
        }

        if (torKeywords.any { msg.contains(it.lowercase()) }) {
            return ConnectionErrorType.TorNetworkFailure
        }

        return ConnectionErrorType.ServerUnreachable
    }
}
