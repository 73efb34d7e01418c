/*
 * Two fixed ARGB colors for shimmer placeholders: a base background and a highlight.
 */
package com.m404.app.ui.theme

import androidx.compose.ui.graphics.Color

@Suppress("MagicNumber")
object ShimmerColors {
    val background = Color(0xFF1A1A2E)
    val shimmerHighlight = Color(0xFF252547)
}
