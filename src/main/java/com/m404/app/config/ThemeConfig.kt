/*
 * Serializable theme settings; a missing mode decodes as "dark" and missing colors as default
 * ThemeColors.
 */
package com.m404.app.config

import kotlinx.serialization.Serializable

@Serializable
data class ThemeConfig(
    val mode: String = "dark",
    val colors: ThemeColors = ThemeColors()
)
