package com.m404.app.locale

/**
 * App-wide locale choice.
 *
 * Users can pick one of 3 options:
 *   - System Default (follow device)
 *   - Français
 *   - English
 * Unknown codes fall back to SYSTEM.
 */
enum class AppLocale(val code: String) {
    SYSTEM("system"),
    FRENCH("fr"),
    ENGLISH("en");

    companion object {
        /**
         * Any code with no matching entry, including an old stored value, yields SYSTEM.
         */
        fun fromCode(code: String): AppLocale =
            entries.firstOrNull { it.code == code } ?: SYSTEM
    }
}
