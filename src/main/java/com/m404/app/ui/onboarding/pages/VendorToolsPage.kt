/*
 * Draws the vendor-tools onboarding page from the same background and visibility-gate pattern.
 * DashboardAnimation lays out a panel with three stat tiles and a chart area beneath them. A
 * single drawn fraction, taken from a four-second cycle, both grows the daily bars and sets how
 * much of the sales line is traced. The same values list drives the bars and the line points, so
 * the two stay aligned slot for slot.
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate

private val panelSurface = Color(0xFF1A1A3E)
private val chartPurple = Color(0xFF7C3AED)
private val barIndigo = Color(0xFF818CF8)
private val statGreen = Color(0xFF10B981)

/**
 * progress is only forwarded, unchanged, as pageOffset to the background and to the visibility
 * gate.
 */
@Composable
fun VendorToolsPage(progress: Float) {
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
            // Visual area: vendor dashboard
            VendorToolsPageLambda1()
        }
    }
}

/**
 * A dashboard panel: stat tiles on top, a sales line drawing itself across and daily bars rising
 * beneath it.
 */
@Composable
internal fun DashboardAnimation() {
    val infiniteTransition = rememberInfiniteTransition(label = "dashboard")

    val cycle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "dashboardCycle"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        // Drawing takes the first 70 % of the cycle; the finished chart then holds.
        val drawn = (cycle / 0.7f).coerceAtMost(1f)
        val panelW = size.width * 0.8f
        val panelH = size.height * 0.42f
        val left = (size.width - panelW) / 2f
        // The panel is centred horizontally and on a point one third down the canvas.
        val top = size.height * 0.33f - panelH / 2f
        val pad = 14.dp.toPx()

        drawRoundRect(
            color = panelSurface,
            topLeft = Offset(left, top),
            size = Size(panelW, panelH),
            cornerRadius = CornerRadius(14.dp.toPx())
        )

        // Stat tiles
        val tileW = (panelW - pad * 4) / 3f
        // Four pads and three tiles exactly fill panelW. Tiles take 20% of the panel height.
        val tileH = panelH * 0.2f
        listOf(chartPurple, barIndigo, statGreen).forEachIndexed { i, color ->
            drawRoundRect(
                color = color.copy(alpha = 0.3f),
                topLeft = Offset(left + pad + i * (tileW + pad), top + pad),
                size = Size(tileW, tileH),
                cornerRadius = CornerRadius(8.dp.toPx())
            )
        }

        val chartLeft = left + pad
        val chartW = panelW - pad * 2
        val chartBottom = top + panelH - pad
        // The chart height is the panel minus the tiles and three pads: one above the tiles, one
        // between tiles and chart, and one at the bottom.
        val chartH = panelH - tileH - pad * 3

        // Daily bars
        val bars = listOf(0.3f, 0.45f, 0.35f, 0.6f, 0.5f, 0.75f, 0.9f)
        // Each value gets one equal slot. Bars are half a slot wide with a quarter slot on each
        // side.
        val slot = chartW / bars.size
        bars.forEachIndexed { i, v ->
            val barH = chartH * 0.6f * v * drawn
            // At full height a bar is 0.6 v of chartH, and every bar grows together with drawn.
            drawRoundRect(
                color = barIndigo.copy(alpha = 0.35f),
                topLeft = Offset(chartLeft + i * slot + slot * 0.25f, chartBottom - barH),
                size = Size(slot * 0.5f, barH),
                cornerRadius = CornerRadius(3.dp.toPx())
            )
        }

        // Sales line over the bars, traced left to right
        val points = bars.mapIndexed { i, v ->
            Offset(chartLeft + i * slot + slot / 2f, chartBottom - chartH * (0.2f + 0.75f * v))
        }
        // Points sit at slot centres at (0.2 + 0.75 v) of chartH above the bottom. For v 0.9 that
        // is 0.875, which stays above that bar's top at 0.54.
        val line = Path().apply {
            moveTo(points[0].x, points[0].y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        val measure = PathMeasure()
        measure.setPath(line, false)
        val traced = Path()
        // drawn is a share of the path length, not of the points. At drawn 0.5 the line stops
        // halfway along its total length, which can be partway through a segment.
        measure.getSegment(0f, measure.length * drawn, traced, true)
        drawPath(traced, color = chartPurple, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
        // The end dot appears only once the line is complete, from cycle 0.7 until the restart.
        if (drawn >= 1f) {
            drawCircle(color = statGreen, radius = 5.dp.toPx(), center = points.last())
        }
    }
}
