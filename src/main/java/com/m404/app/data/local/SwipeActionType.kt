package com.m404.app.data.local

/**
 * Type-safe identifier for swipe-action options. Persisted via SharedPreferences as
 * `String` keys and resolved via [fromKey]; unknown keys fall back to [ARCHIVE].
 */
enum class SwipeActionType(val key: String) {
    /**
     * Keys are persisted strings. Changing one makes earlier saved choices resolve to ARCHIVE.
     */
    NONE("none"),
    ARCHIVE("archive"),
    MUTE("mute"),
    PIN("pin"),
    LABEL("label"),
    DELETE("delete");

    companion object {
        fun fromKey(key: String) = entries.firstOrNull { it.key == key } ?: ARCHIVE
    }
}
