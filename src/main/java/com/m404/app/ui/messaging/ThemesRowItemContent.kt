/*
 * Renders the theme item at an index as a ThemeCard, binding its click to that preset so
 * onThemeSelected receives the tapped preset.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.m404.app.data.local.ChatThemePreset

internal class ThemesRowItemContent(
    private val items: List<ChatThemePreset>,
    private val onThemeSelected: (ChatThemePreset) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val preset = items[index]
        ThemeCard(preset = preset, onClick = { onThemeSelected(preset) })
    }
}
