/*
 * Draws the onboarding page about one catalog supplying many shops. Like the other pages, it
 * layers an animated gradient background and PageVisibilityGate content, both fed the same
 * progress. CatalogDistributionAnimation uses one infinite transition, flow, which runs from 0 to
 * 1 every three seconds. In a single Canvas pass it places six shops evenly on a circle around a
 * hub and draws a spoke and a parcel for each. It paints the warehouse last so it sits over the
 * spoke ends. Each parcel adds its index share to flow, which staggers the parcels without
 * separate state.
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private val warehousePurple = Color(0xFF7C3AED)
private val shopIndigo = Color(0xFF818CF8)
private val parcelAmber = Color(0xFFF59E0B)

/**
 * progress is only forwarded, unchanged, as pageOffset to the background and to the visibility
 * gate.
 */
@Composable
fun GrossisteCatalogPage(progress: Float) {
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
            // Visual area: one catalog feeding many shops
            GrossisteCatalogPageLambda1()
        }
    }
}

/**
 * A central warehouse sends parcels along spokes to six vendor shops around it.
 */
@Composable
internal fun CatalogDistributionAnimation() {
    val infiniteTransition = rememberInfiniteTransition(label = "catalogDistribution")

    val flow by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "parcelFlow"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val center = Offset(size.width / 2f, size.height * 0.33f)
        // The radius uses the shorter canvas side, so the ring fits in portrait and landscape. A
        // 400 by 800 canvas gives a radius of 120.
        val radius = size.width.coerceAtMost(size.height) * 0.3f
        val shopCount = 6

        for (i in 0 until shopCount) {
            // Converts degrees to radians. The -90 shift puts shop 0 straight above the hub,
            // because screen y grows downward, and the next shops follow clockwise every 60
            // degrees.
            val angle = (i * 360f / shopCount - 90f) * PI.toFloat() / 180f
            val shop = Offset(center.x + cos(angle) * radius, center.y + sin(angle) * radius)
            drawLine(
                color = Color.White.copy(alpha = 0.12f),
                start = center,
                end = shop,
                strokeWidth = 1.5f.dp.toPx()
            )
            // A translucent filled disc and an outline of the same radius together make each shop.
            drawCircle(color = shopIndigo.copy(alpha = 0.25f), radius = 14.dp.toPx(), center = shop)
            drawCircle(
                color = shopIndigo,
                radius = 14.dp.toPx(),
                center = shop,
                style = Stroke(width = 2.dp.toPx())
            )
            // Parcels leave one after another, staggered around the ring.
            val t = (flow + i / shopCount.toFloat()) % 1f
            // t wraps with % 1f. At flow 0.6, shop 3 gets 0.6 + 0.5 = 1.1, which becomes 0.1, so
            // its parcel is just leaving the hub while shop 0's parcel is at 0.6.
            val parcel = lerp(center, shop, t)
            val half = 4.dp.toPx()
            // Alpha falls from 1 at the hub to 0.4 at the shop, then jumps back to 1 when t wraps.
            drawRect(
                color = parcelAmber.copy(alpha = 1f - t * 0.6f),
                topLeft = Offset(parcel.x - half, parcel.y - half),
                size = Size(half * 2, half * 2)
            )
        }

        // Warehouse
        val w = 26.dp.toPx()
        // Drawn after the loop so it covers where the spokes and parcels start at the hub.
        drawRoundRect(
            color = warehousePurple,
            topLeft = Offset(center.x - w, center.y - w * 0.8f),
            size = Size(w * 2, w * 1.6f),
            cornerRadius = CornerRadius(8.dp.toPx())
        )
        // Shelves
        for (row in 1..2) {
            // Splits the warehouse height into thirds. Rows 1 and 2 place the shelves at one third
            // and two thirds of the way down.
            val y = center.y - w * 0.8f + w * 1.6f * row / 3f
            drawLine(
                color = Color.White.copy(alpha = 0.5f),
                start = Offset(center.x - w * 0.7f, y),
                end = Offset(center.x + w * 0.7f, y),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}
