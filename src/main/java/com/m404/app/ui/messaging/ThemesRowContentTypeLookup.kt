/*
 * Maps a list index to the content type of the preset at that index, for index-based lazy-list
 * lookups.
 */
package com.m404.app.ui.messaging

import com.m404.app.data.local.ChatThemePreset

internal class ThemesRowContentTypeLookup(
    private val contentType: (ChatThemePreset) -> Any?,
    private val items: List<ChatThemePreset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
