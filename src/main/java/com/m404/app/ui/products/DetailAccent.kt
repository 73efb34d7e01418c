package com.m404.app.ui.products

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Accent for the product detail screen: a single primary accent color,
 * an icon and a label resource.
 */
private data class DetailAccent(
    val primary: Color,
    val icon: ImageVector,
    val labelResId: Int
)
