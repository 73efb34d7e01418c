/*
 * Draws a short order status string as small, medium-weight text in a colour the caller chooses,
 * wrapped in a class so it can be passed wherever a composable lambda is expected.
 */
package com.m404.app.ui.grossiste

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text and colour are fixed at construction, so a changed status needs a new instance.
 */
internal class GrossisteEscrowStatusLabel(
    private val statusText: String,
    private val statusColor: Color
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(
            text = statusText,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = statusColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
