/*
 * Lists the selectable background patterns, each with a stored key and the name of its label
 * string resource. fromKey maps a saved key back to its entry and falls back to NONE for any
 * unmatched key.
 */
package com.m404.app.ui.messaging.components.patterns

enum class BackgroundPattern(val key: String, val labelResName: String) {
    NONE("none", "pattern_none"),
    LEAVES("leaves", "pattern_leaves"),
    WAVES("waves", "pattern_waves"),
    CIRCUITS("circuits", "pattern_circuits"),
    CLOUDS("clouds", "pattern_clouds"),
    PETALS("petals", "pattern_petals"),
    SNOWFLAKES("snowflakes", "pattern_snowflakes"),
    EMBERS("embers", "pattern_embers"),
    STATIC("static", "pattern_static"),
    STONES("stones", "pattern_stones"),
    DOTS("dots", "pattern_dots");

    companion object {
        fun fromKey(key: String): BackgroundPattern =
            entries.find { it.key == key } ?: NONE
    }
}
