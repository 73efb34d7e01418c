package com.m404.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * The success green, the same value ThemeColors uses for `success`.
 */
val M404Success = Color(0xFF10B981)

/**
 * Colors the M3 scheme has no slot for, derived from the current scheme.
 */
data class CustomColors(
    val softPrimary: Color,
)

/**
 * Short access to the theme that MarketplaceTheme installs.
 */
object AppTheme {
    val colorScheme: ColorScheme
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.colorScheme

    val typography: Typography
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.typography

    /**
     * softPrimary is the primary color at the selected-state alpha, for unselected chip fills.
     */
    val customColors: CustomColors
        @Composable
        @ReadOnlyComposable
        get() = CustomColors(softPrimary = MaterialTheme.colorScheme.primary.copy(alpha = Alpha.selected))
}
