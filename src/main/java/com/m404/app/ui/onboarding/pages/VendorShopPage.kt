/*
 * Draws the vendor-shop onboarding page from the same background and visibility-gate pattern.
 * ShopBuildAnimation maps one phase value, running 0 to 5 over six seconds, onto four staged
 * fractions, one unit each, and the last unit holds the finished shop. Each part reads only its
 * own fraction. The awning, door and windows, and sign are skipped entirely until their fraction
 * is above 0, while the walls are always drawn.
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate

private val wallPurple = Color(0xFF7C3AED)
private val awningIndigo = Color(0xFF818CF8)
private val signAmber = Color(0xFFF59E0B)

/**
 * progress is only forwarded, unchanged, as pageOffset to the background and to the visibility
 * gate.
 */
@Composable
fun VendorShopPage(progress: Float) {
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
            // Visual area: the shop being built
            VendorShopPageLambda1()
        }
    }
}

/**
 * A storefront builds itself: the walls rise, the awning drops in, then the door, windows and the
 * lit sign appear. It holds for a moment and starts over.
 */
@Composable
internal fun ShopBuildAnimation() {
    val infiniteTransition = rememberInfiniteTransition(label = "shopBuild")

    // Walls, awning, door and windows, sign, then one unit held.
    val phase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 5f,
        animationSpec = infiniteRepeatable(
            animation = tween(6000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "buildPhase"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width * 0.55f
        val h = w * 0.6f
        val left = (size.width - w) / 2f
        val baseY = size.height * 0.45f
        // Each stage gets one phase unit clamped to 0 through 1. At phase 2.4, walls and awning
        // are 1, openings is 0.4 and sign is 0. In the last unit all four are 1.
        val walls = phase.coerceIn(0f, 1f)
        val awning = (phase - 1f).coerceIn(0f, 1f)
        val openings = (phase - 2f).coerceIn(0f, 1f)
        val sign = (phase - 3f).coerceIn(0f, 1f)

        // Ground
        drawLine(
            color = Color.White.copy(alpha = 0.2f),
            start = Offset(left - 16.dp.toPx(), baseY),
            end = Offset(left + w + 16.dp.toPx(), baseY),
            strokeWidth = 2.dp.toPx()
        )

        // Walls rise from the ground.
        val wallH = h * walls
        // Fill and outline share the same rising top edge, so at walls 0 both have zero height.
        drawRect(
            color = wallPurple.copy(alpha = 0.35f),
            topLeft = Offset(left, baseY - wallH),
            size = Size(w, wallH)
        )
        drawRect(
            color = wallPurple,
            topLeft = Offset(left, baseY - wallH),
            size = Size(w, wallH),
            style = Stroke(width = 2.dp.toPx())
        )

        // The awning drops from above, striped.
        if (awning > 0f) {
            val stripes = 6
            // Six stripes span w plus 16 dp and start 8 dp left of the walls, so the awning
            // overhangs each wall by 8 dp.
            val stripeW = (w + 16.dp.toPx()) / stripes
            val awningH = h * 0.22f
            // The resting top is half the awning height above the wall top. At awning 0 it starts
            // a further h / 2 higher, then drops into place as awning reaches 1.
            val top = baseY - h - awningH * 0.5f - (1f - awning) * h * 0.5f
            for (i in 0 until stripes) {
                // Even stripes are indigo and odd stripes white, and all of them fade in together
                // with the drop.
                drawRect(
                    color = (if (i % 2 == 0) awningIndigo else Color.White).copy(alpha = 0.8f * awning),
                    topLeft = Offset(left - 8.dp.toPx() + i * stripeW, top),
                    size = Size(stripeW, awningH)
                )
            }
        }

        // Door and two windows
        if (openings > 0f) {
            val doorW = w * 0.2f
            val doorH = h * 0.55f
            // The door is centred and stands on the ground. Its colour is the darkest background
            // shade, faded in by openings.
            drawRoundRect(
                color = Color(0xFF0D0D1A).copy(alpha = openings),
                topLeft = Offset(left + (w - doorW) / 2f, baseY - doorH),
                size = Size(doorW, doorH),
                cornerRadius = CornerRadius(4.dp.toPx())
            )
            val winW = w * 0.2f
            val winH = h * 0.28f
            // Windows start at 10% and 70% of the width and are 20% wide, which leaves equal 10%
            // margins at both walls.
            listOf(left + w * 0.1f, left + w * 0.7f).forEach { x ->
                drawRoundRect(
                    color = signAmber.copy(alpha = 0.35f * openings),
                    topLeft = Offset(x, baseY - h * 0.7f),
                    size = Size(winW, winH),
                    cornerRadius = CornerRadius(4.dp.toPx())
                )
            }
        }

        // Sign above the awning, lighting up
        if (sign > 0f) {
            val signW = w * 0.5f
            val signH = h * 0.18f
            // The sign's top is 1.55 h above the ground and its bottom 1.37 h, both above the
            // awning's resting top at about 1.11 h.
            val signTop = baseY - h * 1.55f
            // The glow box is twice the sign's width and three times its height, centred on the
            // sign. The radial gradient is centred there too, at size.width / 2, which equals left
            // + w / 2.
            drawRoundRect(
                brush = Brush.radialGradient(
                    colors = listOf(signAmber.copy(alpha = 0.35f * sign), Color.Transparent),
                    center = Offset(size.width / 2f, signTop + signH / 2f),
                    radius = signW
                ),
                topLeft = Offset(left + (w - signW) / 2f - signW / 2f, signTop - signH),
                size = Size(signW * 2f, signH * 3f)
            )
            // A corner radius of half the height turns the sign into a pill, and it fades in with
            // sign.
            drawRoundRect(
                color = signAmber.copy(alpha = sign),
                topLeft = Offset(left + (w - signW) / 2f, signTop),
                size = Size(signW, signH),
                cornerRadius = CornerRadius(signH / 2f)
            )
        }
    }
}
