/*
 * Conversation sort preference; fromKey maps absent or unrecognised keys to LAST_MESSAGE.
 */
package com.m404.app.data.local

/** Conversation list sort order preference. */
enum class SortOrder(val key: String) {
    LAST_MESSAGE("last_message"), UNREAD_FIRST("unread_first");
    companion object {
        fun fromKey(key: String) = entries.firstOrNull { it.key == key } ?: LAST_MESSAGE
    }
}
