/*
 * Draws a three-dot typing indicator, with the dots moving up and down over time. One infinite
 * transition drives three float offsets. Each offset goes from 0 to -6 and back again. The three
 * curves differ only in their starting delay. All three offsets feed one shared row of dots. That
 * row is placed either on a rounded surface or in a plain box. The compact variant reuses the same
 * path with smaller dots and no background.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.m404.app.ui.theme.Spacing

/**
 * Animated typing indicator (three bouncing dots)
 */
@Composable
fun TypingIndicator(
    modifier: Modifier = Modifier,
    dotSize: Dp = 8.dp,
    dotColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    showBackground: Boolean = true
) {
    // A single transition keeps all three dot animations on one clock, and it lives as long as
    // this composable stays in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "typingIndicator")

    // The value is used as a vertical offset in dp. Moving toward -6 lifts the dot above its
    // resting line, and Reverse mode brings it back down instead of snapping to 0.
    val dot1Offset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -6f,
        animationSpec = infiniteRepeatable(
            animation = tween(400, delayMillis = 0),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dot1"
    )

    // Its 100 ms delay puts this curve out of phase with the first dot's, so the two dots do not
    // move in unison.
    val dot2Offset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -6f,
        animationSpec = infiniteRepeatable(
            animation = tween(400, delayMillis = 100),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dot2"
    )

    val dot3Offset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -6f,
        animationSpec = infiniteRepeatable(
            animation = tween(400, delayMillis = 200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dot3"
    )

    // The row is built once as a lambda so both wrappers below show the same dots.
    val content = @Composable {
        // Without a background, the padding is zero so the dots sit flush against the caller's
        // modifier bounds.
        Row(
            modifier = Modifier.padding(
                horizontal = if (showBackground) Spacing.md else 0.dp,
                vertical = if (showBackground) Spacing.sm else 0.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BouncingDot(size = dotSize, color = dotColor, offsetY = dot1Offset)
            BouncingDot(size = dotSize, color = dotColor, offsetY = dot2Offset)
            BouncingDot(size = dotSize, color = dotColor, offsetY = dot3Offset)
        }
    }

    if (showBackground) {
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            content()
        }
    } else {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

/**
 * Single round dot shifted vertically by [offsetY] (in dp)
 */
@Composable
private fun BouncingDot(
    size: Dp,
    color: Color,
    offsetY: Float
) {
    // The offset comes after size, so it moves only where the dot is drawn. Its layout slot stays
    // put, and the row does not resize while dots bounce.
    Box(
        modifier = Modifier
            .size(size)
            .offset(y = offsetY.dp)
            .background(color, CircleShape)
    )
}

/**
 * Compact typing indicator without background
 */
@Composable
fun CompactTypingIndicator(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
) {
    // Gives the shared indicator 5 dp dots, a primary-tinted colour and no surface.
    TypingIndicator(
        modifier = modifier,
        dotSize = 5.dp,
        dotColor = color,
        showBackground = false
    )
}
