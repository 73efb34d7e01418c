package com.m404.app.ui.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private val BgColor = Color(0xFF050510)

private fun DrawScope.drawPowerUp(powerUp: PowerUp, timeMs: Float) {
    // sin stays in -1..1, so the pulse scale runs 0.6..1.0. One cycle takes 2π/0.005 ≈ 1257 ms.
    val pulseScale = 0.8f + 0.2f * sin(timeMs * 0.005f)
    // Position is stored as a fraction of the canvas. The radius follows width only, so a 1000 px
    // wide canvas gives an 18 px radius at full pulse.
    val cx = powerUp.x * size.width
    val cy = powerUp.y * size.height
    val r = size.width * 0.018f * pulseScale
    val color = powerUp.type.color()
    val isBonus = powerUp.type.isBonus

    // Fades out between 6 s and 8 s after spawning
    val age = timeMs - powerUp.spawnTimeMs
    // At age 7000 ms the alpha is (8000-7000)/2000 = 0.5. coerceIn clamps ages past 8000 ms to 0
    // rather than a negative alpha.
    val fadeAlpha = if (age > 6000f) {
        ((8000f - age) / 2000f).coerceIn(0f, 1f)
    } else 1f

    // The halo is drawn first so the ring and icon paint over it.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color.copy(alpha = 0.4f * fadeAlpha), Color.Transparent),
            center = Offset(cx, cy), radius = r * 3.5f
        ), radius = r * 3.5f, center = Offset(cx, cy)
    )

    if (isBonus) {
        drawCircle(color.copy(alpha = 0.6f * fadeAlpha), r, Offset(cx, cy))
        // A background-coloured disc hollows the filled circle into a ring. Its 0.6 radius,
        // against 0.55 below, makes the bonus ring thinner.
        drawCircle(BgColor, r * 0.6f, Offset(cx, cy))
    } else {
        drawCircle(color.copy(alpha = 0.6f * fadeAlpha), r, Offset(cx, cy))
        drawCircle(BgColor, r * 0.55f, Offset(cx, cy))
        for (i in 0 until 8) {
            // Eight spokes sit 45° apart and the set turns once every 2π/0.003 ≈ 2094 ms.
            val angle = i.toFloat() / 8f * 2f * PI.toFloat() + timeMs * 0.003f
            drawLine(
                color.copy(alpha = 0.7f * fadeAlpha),
                Offset(cx + cos(angle) * r * 0.9f, cy + sin(angle) * r * 0.9f),
                Offset(cx + cos(angle) * r * 1.35f, cy + sin(angle) * r * 1.35f), 2f
            )
        }
    }

    // The glyph keeps the type colour at full strength, scaled only by the fade.
    val ic = color.copy(alpha = fadeAlpha)
    when (powerUp.type) {
        PowerUpType.BIG_PADDLE -> {
            drawLine(ic, Offset(cx - r * 0.35f, cy), Offset(cx + r * 0.35f, cy), strokeWidth = 2.5f)
            drawLine(ic, Offset(cx - r * 0.35f, cy), Offset(cx - r * 0.175f, cy - r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx - r * 0.35f, cy), Offset(cx - r * 0.175f, cy + r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.35f, cy), Offset(cx + r * 0.175f, cy - r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.35f, cy), Offset(cx + r * 0.175f, cy + r * 0.175f), strokeWidth = 2f)
        }
        PowerUpType.SMALL_PADDLE -> {
            drawLine(ic, Offset(cx - r * 0.35f, cy), Offset(cx + r * 0.35f, cy), strokeWidth = 2.5f)
            drawLine(ic, Offset(cx - r * 0.175f, cy), Offset(cx - r * 0.35f, cy - r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx - r * 0.175f, cy), Offset(cx - r * 0.35f, cy + r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.175f, cy), Offset(cx + r * 0.35f, cy - r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.175f, cy), Offset(cx + r * 0.35f, cy + r * 0.175f), strokeWidth = 2f)
        }
        PowerUpType.SPEED_BOOST -> {
            drawLine(ic, Offset(cx + r * 0.07f, cy - r * 0.35f), Offset(cx - r * 0.07f, cy - r * 0.035f), strokeWidth = 2.5f)
            drawLine(ic, Offset(cx - r * 0.07f, cy - r * 0.035f), Offset(cx + r * 0.105f, cy + r * 0.035f), strokeWidth = 2.5f)
            drawLine(ic, Offset(cx + r * 0.105f, cy + r * 0.035f), Offset(cx - r * 0.035f, cy + r * 0.35f), strokeWidth = 2.5f)
        }
        PowerUpType.REVERSE_CONTROLS -> {
            drawLine(ic, Offset(cx - r * 0.3f, cy - r * 0.09f), Offset(cx + r * 0.3f, cy - r * 0.09f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.15f, cy - r * 0.21f), Offset(cx + r * 0.3f, cy - r * 0.09f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.3f, cy + r * 0.09f), Offset(cx - r * 0.3f, cy + r * 0.09f), strokeWidth = 2f)
            drawLine(ic, Offset(cx - r * 0.15f, cy + r * 0.21f), Offset(cx - r * 0.3f, cy + r * 0.09f), strokeWidth = 2f)
        }
        PowerUpType.INVISIBLE_BALL -> {
            drawCircle(ic, r * 0.12f, Offset(cx, cy))
            drawLine(ic, Offset(cx - r * 0.3f, cy), Offset(cx - r * 0.09f, cy - r * 0.15f), strokeWidth = 1.5f)
            drawLine(ic, Offset(cx - r * 0.09f, cy - r * 0.15f), Offset(cx + r * 0.09f, cy - r * 0.15f), strokeWidth = 1.5f)
            drawLine(ic, Offset(cx + r * 0.09f, cy - r * 0.15f), Offset(cx + r * 0.3f, cy), strokeWidth = 1.5f)
            drawLine(ic, Offset(cx - r * 0.21f, cy - r * 0.21f), Offset(cx + r * 0.21f, cy + r * 0.21f), strokeWidth = 2f)
        }
        PowerUpType.SLOW_BALL -> {
            drawCircle(ic, r * 0.35f, Offset(cx, cy))
            // Hollows the disc into a dial for the two hands below.
            drawCircle(BgColor, r * 0.25f, Offset(cx, cy))
            drawLine(ic, Offset(cx, cy), Offset(cx, cy - r * 0.2f), strokeWidth = 2f)
            drawLine(ic, Offset(cx, cy), Offset(cx + r * 0.15f, cy), strokeWidth = 2f)
        }
        PowerUpType.MULTI_BALL -> {
            // Each circle is offset by its own radius, so the top pair touch at cx.
            val dr = r * 0.2f
            drawCircle(ic, dr, Offset(cx - dr, cy - dr))
            drawCircle(ic, dr, Offset(cx + dr, cy - dr))
            drawCircle(ic, dr, Offset(cx, cy + dr))
        }
    }
}
