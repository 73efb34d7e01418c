/*
 * Draws the bulk-orders onboarding page. The page composable layers an animated gradient
 * background under content wrapped in PageVisibilityGate, and passes the same progress value to
 * both. IncomingOrdersAnimation is a Canvas animation driven by one infinite transition, whose
 * phase runs from 0 to 5 every six seconds. Each of the four order rows works out its own slide-in
 * fraction from that shared phase, so the rows enter in order without any per-row state.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate

/**
 * Row background. It is drawn with alpha equal to the row's arrival, so a row fades in while it
 * slides.
 */
private val orderSurface = Color(0xFF1A1A3E)
private val newAmber = Color(0xFFF59E0B)
private val bulkPurple = Color(0xFF7C3AED)

/**
 * progress is only forwarded, unchanged, as pageOffset to the background and to the visibility
 * gate.
 */
@Composable
fun GrossisteBulkPage(progress: Float) {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        AnimatedGradientBackground(
            colors = listOf(
                Color(0xFF0D0D1A),
                Color(0xFF1A1A3E),
                Color(0xFF0D0D1A)
            ),
            pageOffset = progress
        )

        PageVisibilityGate(pageOffset = progress) {
            // Visual area: bulk orders arriving
            GrossisteBulkPageLambda1()
        }
    }
}

/**
 * Bulk orders slide in from the right one after another and stack into a list; once four are in,
 * the list starts over.
 */
@Composable
internal fun IncomingOrdersAnimation() {
    // The transition is remembered across recompositions, so the phase keeps running while this
    // composable stays in the composition.
    val infiniteTransition = rememberInfiniteTransition(label = "incomingOrders")

    // Four orders plus one unit where the full list stays on screen.
    val phase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 5f,
        animationSpec = infiniteRepeatable(
            animation = tween(6000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "orderPhase"
    )

    // The draw block reads phase, so it redraws on every frame. On restart, phase drops from 5 to
    // 0, every arrival becomes 0, and all rows vanish together.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val rowW = size.width * 0.75f
        val rowH = 44.dp.toPx()
        val gap = 10.dp.toPx()
        val left = (size.width - rowW) / 2f
        // Centres the block of four rows and three gaps on a point one third down the canvas. With
        // rowH 44 and gap 10 (px at density 1), the block is 206 tall and starts 103 above that
        // point.
        val top = size.height * 0.33f - (rowH * 4 + gap * 3) / 2f

        for (i in 0 until 4) {
            // Each order takes 0.6 of its unit to slide in, then rests.
            val arrival = ((phase - i) / 0.6f).coerceIn(0f, 1f)
            // Rows whose unit has not begun are skipped. At phase 1.3, row 0 has arrival 1, row 1
            // has (1.3 - 1) / 0.6 = 0.5, and rows 2 and 3 are not drawn.
            if (arrival <= 0f) continue
            // At arrival 0 the row sits one full canvas width to the right of its resting x, which
            // is past the right edge. It reaches left at arrival 1.
            val x = left + (1f - arrival) * size.width
            val y = top + i * (rowH + gap)

            drawRoundRect(
                color = orderSurface.copy(alpha = arrival),
                topLeft = Offset(x, y),
                size = Size(rowW, rowH),
                cornerRadius = CornerRadius(10.dp.toPx())
            )
            // The newest order keeps the amber "new" dot; the earlier ones turn purple.
            val isNewest = i == phase.toInt().coerceAtMost(3)
            // During the hold unit, phase is 4.x, and coerceAtMost(3) turns that into 3. So the
            // fourth row stays amber until the restart.
            drawCircle(
                color = (if (isNewest) newAmber else bulkPurple).copy(alpha = arrival),
                radius = 6.dp.toPx(),
                center = Offset(x + 18.dp.toPx(), y + rowH / 2f)
            )
            // Two placeholder text bars of different length and brightness, both scaled by
            // arrival.
            drawLine(
                color = Color.White.copy(alpha = 0.35f * arrival),
                start = Offset(x + 34.dp.toPx(), y + rowH * 0.38f),
                end = Offset(x + rowW * 0.6f, y + rowH * 0.38f),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
            drawLine(
                color = Color.White.copy(alpha = 0.18f * arrival),
                start = Offset(x + 34.dp.toPx(), y + rowH * 0.66f),
                end = Offset(x + rowW * 0.4f, y + rowH * 0.66f),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
            // Quantity badge
            drawRoundRect(
                color = bulkPurple.copy(alpha = 0.5f * arrival),
                topLeft = Offset(x + rowW - 48.dp.toPx(), y + rowH * 0.28f),
                size = Size(36.dp.toPx(), rowH * 0.44f),
                cornerRadius = CornerRadius(rowH * 0.22f)
            )
        }
    }
}
