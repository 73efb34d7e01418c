/*
 * Density choices keyed by stored strings; fromKey turns any unrecognised key into NORMAL.
 */
package com.m404.app.data.local

/** Messaging conversation list density. */
enum class ListDensity(val key: String) {
    COMPACT("compact"), NORMAL("normal"), COMFORTABLE("comfortable");
    companion object {
        fun fromKey(key: String) = entries.firstOrNull { it.key == key } ?: NORMAL
    }
}
