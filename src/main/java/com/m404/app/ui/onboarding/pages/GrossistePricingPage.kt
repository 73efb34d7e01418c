/*
 * Draws the volume-pricing onboarding page from the same background and visibility-gate pattern as
 * the other pages. PricingTiersAnimation splits one four-second cycle into three stages: bars
 * grow, then an amber price line traces between points above the tiers, then the finished chart
 * holds. The bar loop also computes the price points, and the line stage reuses them. Because of
 * that, the points must exist before the line is drawn, and heights, tierColors and the line's
 * segment count must agree in size.
 */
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
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate

/**
 * Indexed by bar position, so it needs at least as many entries as heights.
 */
private val tierColors = listOf(Color(0xFF818CF8), Color(0xFF7C3AED), Color(0xFF10B981))
private val priceAmber = Color(0xFFF59E0B)

/**
 * progress is only forwarded, unchanged, as pageOffset to the background and to the visibility
 * gate.
 */
@Composable
fun GrossistePricingPage(progress: Float) {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        AnimatedGradientBackground(
            colors = listOf(
                Color(0xFF0D0D1A),
                Color(0xFF0A1A2E),
                Color(0xFF0D0D1A)
            ),
            pageOffset = progress
        )

        PageVisibilityGate(pageOffset = progress) {
            // Visual area: volume tiers
            GrossistePricingPageLambda1()
        }
    }
}

/**
 * Three quantity tiers rise as bars; once they stand, the unit price line falls from the smallest
 * tier to the largest.
 */
@Composable
internal fun PricingTiersAnimation() {
    val infiniteTransition = rememberInfiniteTransition(label = "pricingTiers")

    val cycle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "tierCycle"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        // Bars grow during the first 40 % of the cycle, the price line during the next 30 %.
        val grow = (cycle / 0.4f).coerceIn(0f, 1f)
        // line stays 0 until cycle 0.4 and reaches 1 at 0.7. During the last 30% of the cycle the
        // complete chart is shown.
        val line = ((cycle - 0.4f) / 0.3f).coerceIn(0f, 1f)

        val chartW = size.width * 0.6f
        val maxH = size.height * 0.3f
        val baseY = size.height * 0.48f
        // Bars are one fifth of chartW wide and start every two bar widths. The third bar
        // therefore ends exactly at left + chartW.
        val barW = chartW / 5f
        val left = (size.width - chartW) / 2f
        val heights = listOf(0.35f, 0.65f, 1f)

        // The baseline overhangs the chart by half a bar width on each side.
        drawLine(
            color = Color.White.copy(alpha = 0.2f),
            start = Offset(left - barW / 2f, baseY),
            end = Offset(left + chartW + barW / 2f, baseY),
            strokeWidth = 2.dp.toPx()
        )

        // mapIndexed draws each bar as a side effect and returns the price point for that tier.
        val tops = heights.mapIndexed { i, h ->
            val x = left + i * barW * 2f
            val barH = maxH * h * grow
            drawRoundRect(
                color = tierColors[i].copy(alpha = 0.75f),
                topLeft = Offset(x, baseY - barH),
                size = Size(barW, barH),
                cornerRadius = CornerRadius(6.dp.toPx())
            )
            // Price points do not depend on grow. Tier 0 sits 1.15 maxH above the base, and each
            // later tier sits 0.45 maxH lower: 0.7 for tier 1 and 0.25 for tier 2.
            Offset(x + barW / 2f, baseY - maxH * 1.15f + maxH * 0.45f * i)
        }

        // The unit price drops as the quantity grows.
        if (line > 0f) {
            val end = line * 2f
            for (i in 0 until 2) {
                val segment = (end - i).coerceIn(0f, 1f)
                // A later segment cannot have started if this one has not, so the loop stops.
                if (segment <= 0f) break
                drawLine(
                    color = priceAmber,
                    start = tops[i],
                    end = lerp(tops[i], tops[i + 1], segment),
                    strokeWidth = 3.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
            // A dot appears at each point the line has reached. Point 0 shows as soon as line is
            // above 0; point 2 needs end to be exactly 2, which happens from cycle 0.7 on.
            tops.forEachIndexed { i, p ->
                if (end >= i) drawCircle(color = priceAmber, radius = 5.dp.toPx(), center = p)
            }
        }
    }
}
