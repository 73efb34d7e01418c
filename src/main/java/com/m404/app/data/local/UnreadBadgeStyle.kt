package com.m404.app.data.local

/** Unread badge rendering style in the conversation list. */
enum class UnreadBadgeStyle(val key: String) {
    NUMERIC("numeric"), DOT("dot"), HIDDEN("hidden");
    companion object {
        /**
         * Unrecognized stored keys resolve to NUMERIC, the same as the preference default.
         */
        fun fromKey(key: String) = entries.firstOrNull { it.key == key } ?: NUMERIC
    }
}
