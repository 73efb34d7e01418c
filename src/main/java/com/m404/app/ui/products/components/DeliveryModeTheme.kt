/*
 * Maps each delivery mode to a fixed set of eight theme colors; the when expression must cover
 * every enum constant, so adding a mode fails compilation until a branch is added here.
 */
package com.m404.app.ui.products.components

import androidx.compose.ui.graphics.Color

/**
 * Builds a new DeliveryModeColors on each call; in every branch surfaceTint is primary at 8%
 * alpha, and gradientStart and badgeColor equal primary, so changing primary means editing those
 * too.
 */
fun DeliveryMode.colors(): DeliveryModeColors = when (this) {
    // #06B6D4 — cyan
    DeliveryMode.SLOW -> DeliveryModeColors(
        primary = Color(0xFF06B6D4),
        primaryContainer = Color(0xFF083344),
        accent = Color(0xFF22D3EE),
        surfaceTint = Color(0xFF06B6D4).copy(alpha = 0.08f),
        topBarContainer = Color(0xFF0A2A3C),
        gradientStart = Color(0xFF06B6D4),
        gradientEnd = Color(0xFF0891B2),
        badgeColor = Color(0xFF06B6D4)
    )
    // #7C3AED — violet
    DeliveryMode.STANDARD -> DeliveryModeColors(
        primary = Color(0xFF7C3AED),
        primaryContainer = Color(0xFF1A1A2E),
        accent = Color(0xFF8B5CF6),
        surfaceTint = Color(0xFF7C3AED).copy(alpha = 0.08f),
        topBarContainer = Color(0xFF1A1A2E),
        gradientStart = Color(0xFF7C3AED),
        gradientEnd = Color(0xFF6D28D9),
        badgeColor = Color(0xFF7C3AED)
    )
    // #F59E0B — amber
    DeliveryMode.EXPRESS -> DeliveryModeColors(
        primary = Color(0xFFF59E0B),
        primaryContainer = Color(0xFF451A03),
        accent = Color(0xFFFBBF24),
        surfaceTint = Color(0xFFF59E0B).copy(alpha = 0.08f),
        topBarContainer = Color(0xFF3D1A00),
        gradientStart = Color(0xFFF59E0B),
        gradientEnd = Color(0xFFD97706),
        badgeColor = Color(0xFFF59E0B)
    )
}
