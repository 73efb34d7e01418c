/*
 * Draws an animated onboarding page: a wallet with three coloured coins orbiting it and small dots
 * moving in toward it. ClientWalletPage stacks an animated gradient background under a
 * PageVisibilityGate and passes the same progress value to both as pageOffset. The gate's content
 * is WalletOrbitAnimation. It runs three looping float animations off one infinite transition and
 * reads them inside a Canvas to draw the glow, rings, wallet, coins and dots in that order. The
 * drawWallet and drawCoinShape helpers draw into the Canvas's DrawScope and share the file-level
 * colour values.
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Wallet color accents
private val walletPurple = Color(0xFF7C3AED)

// Multi-currency colors
private val btcColor  = Color(0xFFF59E0B)
private val xmrColor  = Color(0xFFF97316)
private val ltcColor  = Color(0xFF94A3B8)
/**
 * The page takes no other input than progress, which it forwards unchanged to both children. Box
 * draws its children in order, so the gated animation sits on top of the background.
 */
@Composable
fun ClientWalletPage(progress: Float) {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        // Background: dark gradient
        AnimatedGradientBackground(
            colors = listOf(
                Color(0xFF0D0D1A),
                Color(0xFF1A0A2E),
                Color(0xFF0D0D1A)
            ),
            pageOffset = progress
        )

        PageVisibilityGate(
            pageOffset = progress,
            content = {
                // Visual area: orbit animation
                WalletOrbitAnimation()
            }
        )
    }
}

/**
 * BTC, XMR, and LTC coins orbit around a wallet, while transaction pulses
 * move in toward it.
 */
@Composable
internal fun WalletOrbitAnimation() {
    // All three animations come from this one transition, so they share a single clock while the
    // composable stays in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "walletOrbit")

    // Goes linearly from 0 to 360 degrees every 10 seconds and then jumps back, so each coin turns
    // at 36 degrees per second.
    val orbitRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(10000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "orbitRotation"
    )

    // Reverse mode makes the glow alpha climb from 0.15 to 0.35 over 1.8 seconds and then fall
    // back the same way, with no jump.
    val glowPulse by infiniteTransition.animateFloat(
        initialValue = 0.15f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowPulse"
    )

    // A sawtooth from 0 to 1 every 2.5 seconds; each dot below offsets this value to get its own
    // position on its inward path.
    val arrowPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "arrowPulse"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        // The centre is placed at 45% of the height, a little above the middle of the canvas.
        val cy = size.height * 0.45f
        // The radius uses the smaller side so the orbit fits in either orientation; for example, a
        // 1080 by 1920 canvas gives 237.6 px, and the wallet half-width becomes 130.68 px.
        val orbitRadius = size.width.coerceAtMost(size.height) * 0.22f
        val walletSize = orbitRadius * 0.55f

        // Outer glow
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    walletPurple.copy(alpha = glowPulse),
                    walletPurple.copy(alpha = glowPulse * 0.4f),
                    Color.Transparent
                ),
                center = Offset(cx, cy),
                radius = orbitRadius * 1.2f
            ),
            radius = orbitRadius * 1.2f,
            center = Offset(cx, cy)
        )

        // Orbit rings
        drawCircle(
            color = Color.White.copy(alpha = 0.06f),
            radius = orbitRadius,
            center = Offset(cx, cy),
            style = Stroke(width = 1.dp.toPx())
        )
        // The inner ring is only decoration; no coin or dot follows it.
        drawCircle(
            color = Color.White.copy(alpha = 0.04f),
            radius = orbitRadius * 0.65f,
            center = Offset(cx, cy),
            style = Stroke(width = 1.dp.toPx())
        )

        // Wallet
        drawWallet(cx, cy, walletSize)

        // 3 coins orbiting at 120deg apart.
        listOf(
            Triple(btcColor, "B", 0f),
            Triple(xmrColor, "M", 120f),
            Triple(ltcColor, "L", 240f)
        ).forEach { (color, _, angleOffset) ->
            val angle = (orbitRotation + angleOffset) * PI.toFloat() / 180f
            // The angle is in radians; for example, a rotation of 30 plus an offset of 120 gives
            // 150 degrees, about 2.618 rad.
            val x = cx + cos(angle) * orbitRadius
            // The vertical term is scaled by 0.8, so the coins trace a flattened ellipse rather
            // than a circle.
            val y = cy + sin(angle) * orbitRadius * 0.8f

            // Coin glow
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = 0.2f), Color.Transparent),
                    center = Offset(x, y),
                    radius = 24.dp.toPx()
                ),
                radius = 24.dp.toPx(),
                center = Offset(x, y)
            )

            // Coin circle
            drawCoinShape(x, y, 14.dp.toPx(), color)
        }

        // Transaction arrows: short pulses moving toward the wallet
        val arrowColors = listOf(btcColor, xmrColor, ltcColor)
        // The three dots start at 30, 150 and 270 degrees, each sitting between two of the coins'
        // starting angles.
        for (i in 0..2) {
            val baseAngle = (30f + i * 120f) * PI.toFloat() / 180f
            val maxDist = orbitRadius * 1.6f
            val targetDist = walletSize * 1.2f
            // Adding i times 0.33 staggers the dots in time; for example, arrowPhase 0.8 with i =
            // 2 gives 1.46 mod 1 = 0.46.
            val phase = (arrowPhase + i * 0.33f) % 1f
            // Distance shrinks linearly from maxDist to targetDist. With a radius of 237.6 and
            // phase 0.46, this is 380.16 - 223.36 × 0.46 ≈ 277.4 px, and the alpha is (1 - 0.46) ×
            // 0.5 = 0.27, so each dot fades as it nears the wallet.
            val dist = maxDist - (maxDist - targetDist) * phase
            val ax = cx + cos(baseAngle) * dist
            // The same 0.8 vertical squash as the coins keeps the dot paths in line with the orbit
            // ellipse.
            val ay = cy + sin(baseAngle) * dist * 0.8f
            drawCircle(
                color = arrowColors[i].copy(alpha = (1f - phase) * 0.5f),
                radius = 4.dp.toPx(),
                center = Offset(ax, ay)
            )
        }
    }
}

/** Draw a rounded wallet silhouette with a card slot and tab. */
private fun DrawScope.drawWallet(cx: Float, cy: Float, halfSize: Float) {
    // halfSize is half the body width, and the height is 1.4 × halfSize. A half-size of 130.68
    // gives a body of about 261 by 183 px, centred on cx and cy.
    val hw = halfSize
    val hh = halfSize * 1.4f
    val left = cx - hw
    val top = cy - hh / 2f

    // Body
    drawRoundRect(
        brush = Brush.linearGradient(
            colors = listOf(walletPurple.copy(alpha = 0.4f), walletPurple.copy(alpha = 0.2f)),
            start = Offset(left, top),
            end = Offset(left + hw * 2, top + hh)
        ),
        topLeft = Offset(left, top),
        size = Size(hw * 2, hh),
        cornerRadius = CornerRadius(8.dp.toPx())
    )
    // The outline is drawn after the gradient fill over the same rectangle, so it frames the fill.
    drawRoundRect(
        color = walletPurple.copy(alpha = 0.7f),
        topLeft = Offset(left, top),
        size = Size(hw * 2, hh),
        cornerRadius = CornerRadius(8.dp.toPx()),
        style = Stroke(width = 2.dp.toPx())
    )

    // Tab (right side, vertically centered)
    val tabW = hw * 2 * 0.2f
    // The tab starts 2 dp inside the body's right edge, so it overlaps the body and sticks out by
    // the rest of its 0.4 × hw width.
    val tabH = hh * 0.3f
    drawRoundRect(
        color = walletPurple.copy(alpha = 0.6f),
        topLeft = Offset(left + hw * 2 - 2.dp.toPx(), cy - tabH / 2f),
        size = Size(tabW, tabH),
        cornerRadius = CornerRadius(4.dp.toPx())
    )

    // Card slot: short line inside the body
    drawLine(
        color = walletPurple.copy(alpha = 0.5f),
        start = Offset(left + hw * 0.3f, top + hh * 0.35f),
        end = Offset(left + hw * 1.2f, top + hh * 0.35f),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round
    )
}

/** Draw a simple coin circle with a highlight and outline. */
private fun DrawScope.drawCoinShape(cx: Float, cy: Float, radius: Float, color: Color) {
    // The fill fades from full colour at the centre to 70% alpha at the rim. The highlight is
    // shifted up and left by 0.15 × radius, and the 2 dp outline is stroked over the edge last.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color, color.copy(alpha = 0.7f)),
            center = Offset(cx, cy),
            radius = radius
        ),
        radius = radius,
        center = Offset(cx, cy)
    )
    // Small highlight
    drawCircle(
        color = Color.White.copy(alpha = 0.3f),
        radius = radius * 0.5f,
        center = Offset(cx - radius * 0.15f, cy - radius * 0.15f)
    )
    // Outline
    drawCircle(
        color = color.copy(alpha = 0.8f),
        radius = radius,
        center = Offset(cx, cy),
        style = Stroke(width = 2.dp.toPx())
    )
}
