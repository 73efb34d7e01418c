/*
 * Wraps content in a Material 3 dark theme whose colors come from runtime ThemeColors hex strings,
 * or from a fixed fallback palette when none are given. Each string goes through toComposeColor,
 * so one bad value tints only its own role. In both branches the on-colors for primary, secondary
 * and error stay white.
 */
package com.m404.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.m404.app.config.ThemeColors

/**
 * Fallback dark color scheme.
 * Used when no ThemeColors are given.
 */
private val FallbackColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF7C3AED),
    onPrimary = Color.White,
    secondary = Color(0xFF10B981),
    onSecondary = Color.White,
    background = Color(0xFF0F0F23),
    onBackground = Color(0xFFF0F0F5),
    surface = Color(0xFF1A1A2E),
    onSurface = Color(0xFFF0F0F5),
    surfaceVariant = Color(0xFF252547),
    onSurfaceVariant = Color(0xFF9CA3AF),
    error = Color(0xFFEF4444),
    onError = Color.White,
)

/**
 * Builds a dark M3 ColorScheme from the given ThemeColors at runtime.
 * If colors is null, uses FallbackColors.
 */
@Composable
fun MarketplaceTheme(
    colors: ThemeColors? = null,
    content: @Composable () -> Unit,
) {
    // The text colors fill several roles: textPrimary serves both onBackground and onSurface, and
    // textSecondary serves onSurfaceVariant.
    val colorScheme = if (colors != null) {
        darkColorScheme(
            primary = colors.primary.toComposeColor(),
            onPrimary = Color.White,
            secondary = colors.secondary.toComposeColor(),
            onSecondary = Color.White,
            background = colors.background.toComposeColor(),
            onBackground = colors.textPrimary.toComposeColor(),
            surface = colors.surface.toComposeColor(),
            onSurface = colors.textPrimary.toComposeColor(),
            surfaceVariant = colors.surfaceVariant.toComposeColor(),
            onSurfaceVariant = colors.textSecondary.toComposeColor(),
            error = colors.error.toComposeColor(),
            onError = Color.White,
        )
    } else {
        FallbackColors
    }

    // Only the color scheme is overridden, so typography and shapes keep whatever MaterialTheme
    // already provides.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}

/**
 * Android parseColor takes "#RRGGBB" or "#AARRGGBB" (and some color names). For example, "7C3AED"
 * without the "#" throws, so that role becomes magenta.
 */
private fun String.toComposeColor(): Color {
    return try {
        Color(android.graphics.Color.parseColor(this))
    } catch (_: Exception) {
        Color.Magenta // visible debug color for invalid hex
    }
}
