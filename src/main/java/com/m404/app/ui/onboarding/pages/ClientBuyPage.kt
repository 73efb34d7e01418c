package com.m404.app.ui.onboarding.pages

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate
import kotlin.math.abs

private val cardAccent = Color(0xFF7C3AED)
private val cardSurface = Color(0xFF1A1A3E)
private val priceGreen = Color(0xFF10B981)

@Composable
fun ClientBuyPage(progress: Float) {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        AnimatedGradientBackground(
            colors = listOf(
                Color(0xFF0D0D1A),
                Color(0xFF1A0A2E),
                Color(0xFF0D0D1A)
            ),
            pageOffset = progress
        )

        PageVisibilityGate(pageOffset = progress) {
            // Visual area: product grid
            ClientBuyPageLambda1()
        }
    }
}

/**
 * A 3 x 2 grid of product cards; the highlight moves from card to card, lifting the selected one.
 */
@Composable
internal fun ProductGridAnimation() {
    val infiniteTransition = rememberInfiniteTransition(label = "productGrid")

    // One unit per card: the integer part picks the card, the fraction drives its lift.
    val cycle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(
            animation = tween(7200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "cardHighlight"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val cols = 3
        val rows = 2
        val gap = 12.dp.toPx()
        val gridWidth = size.width * 0.75f
        val cardW = (gridWidth - gap * (cols - 1)) / cols
        val cardH = cardW * 1.25f
        val left = (size.width - gridWidth) / 2f
        val top = size.height * 0.35f - (cardH * rows + gap) / 2f
        val pad = 6.dp.toPx()

        val selected = cycle.toInt().coerceAtMost(5)
        // Rises from 0 to 1 and back within the card's slot.
        val pulse = 1f - abs(cycle - selected - 0.5f) * 2f

        for (i in 0 until cols * rows) {
            val isSelected = i == selected
            val x = left + (i % cols) * (cardW + gap)
            val y = top + (i / cols) * (cardH + gap) - if (isSelected) pulse * 6.dp.toPx() else 0f
            val accent = if (isSelected) cardAccent else Color.White

            drawRoundRect(
                color = cardSurface,
                topLeft = Offset(x, y),
                size = Size(cardW, cardH),
                cornerRadius = CornerRadius(10.dp.toPx())
            )
            drawRoundRect(
                color = accent.copy(alpha = if (isSelected) 0.4f + 0.5f * pulse else 0.1f),
                topLeft = Offset(x, y),
                size = Size(cardW, cardH),
                cornerRadius = CornerRadius(10.dp.toPx()),
                style = Stroke(width = 1.5f.dp.toPx())
            )
            // Picture area
            drawRoundRect(
                color = accent.copy(alpha = if (isSelected) 0.25f else 0.08f),
                topLeft = Offset(x + pad, y + pad),
                size = Size(cardW - pad * 2, cardH * 0.55f),
                cornerRadius = CornerRadius(6.dp.toPx())
            )
            // Name and price lines
            drawLine(
                color = Color.White.copy(alpha = 0.3f),
                start = Offset(x + pad, y + cardH * 0.74f),
                end = Offset(x + cardW * 0.8f, y + cardH * 0.74f),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
            drawLine(
                color = priceGreen.copy(alpha = 0.7f),
                start = Offset(x + pad, y + cardH * 0.87f),
                end = Offset(x + cardW * 0.45f, y + cardH * 0.87f),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}
