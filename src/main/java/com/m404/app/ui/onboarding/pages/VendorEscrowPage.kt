/*
 * Draws the vendor-escrow onboarding page from the same background and visibility-gate pattern.
 * VendorGuaranteeAnimation derives three things from one three-second cycle: an expanding, fading
 * ring, a static shield, and a check mark that is revealed by cutting a growing prefix from its
 * full path. Draw order matters here. The ring goes first so it sits behind the shield, and the
 * check mark goes last so it sits on top.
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate

private val guardGreen = Color(0xFF10B981)
private val guardPurple = Color(0xFF7C3AED)

/**
 * progress is only forwarded, unchanged, as pageOffset to the background and to the visibility
 * gate.
 */
@Composable
fun VendorEscrowPage(progress: Float) {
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
            // Visual area: guaranteed payment
            VendorEscrowPageLambda1()
        }
    }
}

/**
 * A shield whose check mark draws itself, with a ring that widens and fades behind it: the
 * payment is secured before the vendor ships.
 */
@Composable
internal fun VendorGuaranteeAnimation() {
    val infiniteTransition = rememberInfiniteTransition(label = "vendorGuarantee")

    val cycle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "guaranteeCycle"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val c = Offset(size.width / 2f, size.height * 0.33f)
        // s is one fifth of the shorter side, and the shield spans s above and below c. The ring
        // drawn next grows from 1.1 s to 1.7 s while its alpha falls from 0.4 to 0, so it is
        // invisible just before it restarts small.
        val s = size.width.coerceAtMost(size.height) * 0.2f

        // Ring spreading out from the shield
        drawCircle(
            color = guardGreen.copy(alpha = 0.4f * (1f - cycle)),
            radius = s * (1.1f + cycle * 0.6f),
            center = c,
            style = Stroke(width = 2.dp.toPx())
        )

        // The outline is mirrored about c.x. It starts at the top point, runs along straight
        // shoulders and sides, curves down to the tip at c.y + s, then curves back up the other
        // side.
        val shield = Path().apply {
            moveTo(c.x, c.y - s)
            lineTo(c.x + s * 0.85f, c.y - s * 0.6f)
            lineTo(c.x + s * 0.7f, c.y + s * 0.35f)
            quadraticTo(c.x + s * 0.4f, c.y + s * 0.8f, c.x, c.y + s)
            quadraticTo(c.x - s * 0.4f, c.y + s * 0.8f, c.x - s * 0.7f, c.y + s * 0.35f)
            lineTo(c.x - s * 0.85f, c.y - s * 0.6f)
            close()
        }
        // The fill fades from alpha 0.5 at the top point to 0.2 at the tip.
        drawPath(
            shield,
            brush = Brush.verticalGradient(
                colors = listOf(guardPurple.copy(alpha = 0.5f), guardPurple.copy(alpha = 0.2f)),
                startY = c.y - s,
                endY = c.y + s
            )
        )
        // The outline is drawn after the fill so the edge stays sharp over the gradient.
        drawPath(shield, color = guardPurple, style = Stroke(width = 2.dp.toPx()))

        // The check mark is traced during the first half of the cycle and then stays.
        val check = Path().apply {
            // The mark starts left of centre, dips down to the right, then rises to the upper
            // right.
            moveTo(c.x - s * 0.35f, c.y)
            lineTo(c.x - s * 0.08f, c.y + s * 0.28f)
            lineTo(c.x + s * 0.4f, c.y - s * 0.3f)
        }
        val measure = PathMeasure()
        // The path is measured open (forceClosed false), so length covers only the two strokes.
        measure.setPath(check, false)
        val traced = Path()
        // The cut length grows linearly up to cycle 0.5: cycle 0.25 shows half of it, and from 0.5
        // the whole mark shows until the restart empties it. traced is a new Path each frame, so
        // no leftover segments remain from the previous frame.
        measure.getSegment(0f, measure.length * (cycle / 0.5f).coerceAtMost(1f), traced, true)
        drawPath(
            traced,
            color = guardGreen,
            style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}
