/*
 * Font size choices, each pairing a stored key with a size in sp and a label resource name.
 */
package com.m404.app.ui.messaging.components

enum class FontSizeOption(val key: String, val sizeSp: Int, val labelResName: String) {
    SMALL("small", 13, "customizer_font_small"),
    NORMAL("normal", 15, "customizer_font_normal"),
    LARGE("large", 18, "customizer_font_large");

    companion object {
        /**
         * Unmatched keys, such as "huge", fall back to NORMAL (15 sp).
         */
        fun fromKey(key: String): FontSizeOption = entries.find { it.key == key } ?: NORMAL
    }
}
