/*
 * Maps a list index to the key of the preset at that index, for index-based lazy-list keys.
 */
package com.m404.app.ui.messaging

import com.m404.app.data.local.ChatThemePreset

internal class ThemesRowKeyLookup(
    private val key: (ChatThemePreset) -> Any,
    private val items: List<ChatThemePreset>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
