/*
 * Draws a row of count dots spaced 8 dp apart. The dot whose index equals selected widens into a
 * 24 dp primary-colored pill, and the others stay 8 dp circles in faint onSurface. Width and color
 * changes animate over 70 ms.
 */
package com.m404.app.ui.onboarding

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun OnboardingPageIndicator(
    count: Int,
    selected: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier,
    ) {
        // If selected is outside 0 until count, no dot is highlighted. A count of zero or less
        // draws nothing.
        repeat(count) { index ->
            val isSelected = index == selected
            // Each dot keeps its own animation state, labelled by its index, so when the selection
            // moves the old dot shrinks while the new one grows.
            val width by animateDpAsState(
                targetValue = if (isSelected) 24.dp else 8.dp,
                animationSpec = tween(70),
                label = "dotWidth$index",
            )
            val color by animateColorAsState(
                targetValue = if (isSelected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                animationSpec = tween(70),
                label = "dotColor$index",
            )
            // Clipping to CircleShape turns the 8 dp-high box into a circle at 8 dp width and into
            // a pill at 24 dp width.
            Box(
                modifier = Modifier
                    .width(width)
                    .height(8.dp)
                    .clip(CircleShape)
                    .background(color),
            )
        }
    }
}
