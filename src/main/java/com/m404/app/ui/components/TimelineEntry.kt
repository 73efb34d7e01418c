/*
 * Describes one timeline item; only the title is required, and isLast flags the final entry.
 */
package com.m404.app.ui.components

import androidx.compose.ui.graphics.Color

data class TimelineEntry(
    val title: String,
    val subtitle: String? = null,
    val date: String? = null,
    val color: Color = Color(0xFF6B7280),
    val isLast: Boolean = false,
)
