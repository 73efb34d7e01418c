/*
 * Holds a stored composable lambda that draws a small, padded, semibold text label for cart
 * components to place wherever that label is needed.
 */
package com.m404.app.ui.cart.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a top-level value, one lambda instance is created and reused by every caller.
 */
internal val lambda1: @Composable () -> Unit = @Composable {
    Text(
        "Numerique",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF8B5CF6),
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold
    )
}
