package com.m404.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rounded pill whose tint follows the status key (success, warning, error, info); any other
 * status is drawn in neutral grey.
 */
@Composable
fun StatusPill(
    text: String,
    status: String,
    modifier: Modifier = Modifier,
) {
    val color = statusPillColor(status)
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

private fun statusPillColor(status: String): Color = when (status.lowercase()) {
    "success", "ok", "active", "completed" -> Color(0xFF10B981)
    "warning", "pending" -> Color(0xFFF59E0B)
    "error", "danger", "failed" -> Color(0xFFEF4444)
    "info" -> Color(0xFF3B82F6)
    else -> Color(0xFF9CA3AF)
}
