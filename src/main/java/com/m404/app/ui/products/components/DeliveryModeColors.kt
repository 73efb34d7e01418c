package com.m404.app.ui.products.components

import androidx.compose.ui.graphics.Color

/* ── Color model ── */

data class DeliveryModeColors(
    val primary: Color,
    val primaryContainer: Color,
    val accent: Color,
    val surfaceTint: Color,
    val topBarContainer: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val badgeColor: Color
)
