package com.m404.app.ui.game

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import kotlin.math.sin
import kotlin.math.hypot
import kotlin.random.Random

private val BallColor = Color(0xFF00F0FF)           // cyan calmo

private val LineColor = Color.White.copy(alpha = 0.08f)

private fun DrawScope.drawStars(stars: List<Star>, timeMs: Float) {
    stars.forEach { star ->
        val twinkle = 0.4f + 0.6f * sin(star.speed * timeMs)
        val a = (star.alpha * twinkle).coerceIn(0f, 0.6f)
        drawCircle(
            color = Color.White.copy(alpha = a),
            radius = star.radius,
            center = Offset(star.x * size.width, ((star.y + timeMs * star.speed * 0.00002f) % 1f) * size.height)
        )
    }
}

// =============================================================================
// ELEMENTI DI GIOCO
// =============================================================================

private fun DrawScope.drawCenterLine() {
    val cy = size.height / 2f
    val dashW = size.width * 0.025f
    val lineH = size.height * 0.004f
    val gapW = size.width * 0.025f
    // Dashes start one gap in and stop before overflowing the right edge. At width 1000 this gives
    // 19 dashes, from 25 to 925.
    var x = gapW
    while (x < size.width - dashW) {
        drawRoundRect(
            color = LineColor,
            topLeft = Offset(x, cy - lineH / 2),
            size = Size(dashW, lineH),
            cornerRadius = CornerRadius(lineH / 2)
        )
        x += dashW + gapW
    }
    drawCircle(
        color = Color.White.copy(alpha = 0.15f),
        radius = size.width * 0.006f,
        center = Offset(size.width / 2f, cy)
    )
}

private fun cleanupPlayerEffect(effect: PowerUpType?, resetPaddle: (Float) -> Unit, resetSpeed: () -> Unit, resetReverse: (Boolean) -> Unit, resetInvisible: (Boolean) -> Unit) {
    when (effect) {
        // 0.2 is the resting paddle width that both paddle effects return to.
        PowerUpType.BIG_PADDLE, PowerUpType.SMALL_ENEMY -> resetPaddle(0.2f)
        PowerUpType.SPEED_BOOST -> resetSpeed()
        PowerUpType.REVERSE -> resetReverse(false)
        PowerUpType.INVISIBLE -> resetInvisible(false)
        else -> {}
    }
}

private fun cleanupAiEffect(effect: PowerUpType?, resetPaddle: (Float) -> Unit, resetSpeed: () -> Unit, resetConfused: (Boolean) -> Unit, resetBlind: (Boolean) -> Unit) {
    when (effect) {
        PowerUpType.BIG_PADDLE, PowerUpType.SMALL_ENEMY -> resetPaddle(0.2f)
        PowerUpType.SPEED_BOOST -> resetSpeed()
        PowerUpType.REVERSE -> resetConfused(false)
        PowerUpType.INVISIBLE -> resetBlind(false)
        else -> {}
    }
}

private fun applyPlayerEffect(type: PowerUpType, ballX: Float, ballY: Float, setPaddle: (Float) -> Unit, setSpeed: (Float) -> Unit, setReverse: (Boolean) -> Unit, setInvisible: (Boolean) -> Unit, extraBalls: MutableList<ExtraBall>, speedMultiplier: Float) {
    when (type) {
        PowerUpType.BIG_PADDLE -> setPaddle(0.3f)
        PowerUpType.SMALL_ENEMY -> setPaddle(0.120000005f)
        // The boost is capped at 4.2: 1.0 becomes 1.8 and 3.0 becomes 4.2. Slow ball floors at
        // 0.5.
        PowerUpType.SPEED_BOOST -> setSpeed(minOf(speedMultiplier * 1.8f, 4.2f))
        PowerUpType.REVERSE -> setReverse(true)
        PowerUpType.INVISIBLE -> setInvisible(true)
        PowerUpType.SLOW_BALL -> setSpeed(maxOf(speedMultiplier * 0.5f, 0.5f))
        PowerUpType.MULTIBALL -> repeat(2) {
            // Each pickup adds two balls at the main ball's position. dx falls in -0.0004..0.0004,
            // and dy keeps the serve speed with a random sign.
            extraBalls += ExtraBall(ballX, ballY, (Random.nextFloat() - 0.5f) * 0.0008f, (if (Random.nextBoolean()) 1f else -1f) * 0.00055f, 1f)
        }
    }
}

private fun applyAiEffect(type: PowerUpType, ballX: Float, ballY: Float, setAiPaddle: (Float) -> Unit, setSpeed: (Float) -> Unit, setConfused: (Boolean) -> Unit, setBlind: (Boolean) -> Unit, extraBalls: MutableList<ExtraBall>, speedMultiplier: Float) {
    when (type) {
        PowerUpType.BIG_PADDLE -> setAiPaddle(0.3f)
        PowerUpType.SMALL_ENEMY -> setAiPaddle(0.120000005f)
        PowerUpType.SPEED_BOOST -> setSpeed(minOf(speedMultiplier * 1.8f, 4.2f))
        PowerUpType.REVERSE -> setConfused(true)
        PowerUpType.INVISIBLE -> setBlind(true)
        PowerUpType.SLOW_BALL -> setSpeed(maxOf(speedMultiplier * 0.5f, 0.5f))
        PowerUpType.MULTIBALL -> repeat(2) {
            extraBalls += ExtraBall(ballX, ballY, (Random.nextFloat() - 0.5f) * 0.0008f, (if (Random.nextBoolean()) 1f else -1f) * 0.00055f, 1f)
        }
    }
}

/**
 * The serve starts from the centre with dx in -0.0003..0.0003. It heads toward +y after a player
 * point and toward -y otherwise.
 */
private fun resetBall(playerScored: Boolean, set: (Float, Float, Float, Float) -> Unit) {
    val dir = if (playerScored) 1f else -1f
    set(0.5f, 0.5f, (Random.nextFloat() - 0.5f) * 0.0006f, dir * 0.00055f)
}

// ---------------------------------------------------------------------------
// PADDLE: rettangolo arrotondato con glow che si espande al colpo
// ---------------------------------------------------------------------------
private fun DrawScope.drawPaddle(cx: Float, centerTop: Float, color: Color, glowColor: Color, hitFlash: Float, paddleWidth: Float, squish: Float = 0f) {
    // Squish trades height for width. At squish 1 the paddle is 1.3 times as wide and 0.7 times as
    // tall.
    val pw = size.width * paddleWidth * (1f + 0.3f * squish)
    val ph = size.height * 0.022f * (1f - 0.3f * squish)
    val px = cx * size.width - pw / 2f
    // centerTop is used as the top edge, as a fraction of height.
    val py = centerTop * size.height

    // Glow: cresce con hitFlash
    val glowExp = hitFlash * 10f
    drawRoundRect(
        brush = Brush.radialGradient(
            colors = listOf(
                glowColor.copy(alpha = 0.18f + 0.45f * hitFlash),
                Color.Transparent
            ),
            center = Offset(px + pw / 2f, py + ph / 2f),
            radius = pw * 0.55f + glowExp
        ),
        topLeft = Offset(px - 14f - glowExp, py - 8f - glowExp),
        size = Size(pw + 28f + glowExp * 2f, ph + 16f + glowExp * 2f),
        cornerRadius = CornerRadius(10f)
    )

    // Corpo
    val flashColor = if (hitFlash > 0.05f) {
        // The body moves at most halfway to white, at hitFlash 1.
        lerp(color, Color.White, hitFlash * 0.5f)
    } else color
    drawRoundRect(
        color = flashColor,
        topLeft = Offset(px, py),
        size = Size(pw, ph),
        cornerRadius = CornerRadius(ph / 2f)
    )
}

// ---------------------------------------------------------------------------
// PALLA: con scia + bagliore + stretch direzionale
// ---------------------------------------------------------------------------
private fun DrawScope.drawBallWithTrail(
    ballX: Float, ballY: Float,
    trail: List<Offset>,
    speedMultiplier: Float,
    ballDx: Float, ballDy: Float,
    alpha: Float = 1f,
    ballColor: Color = BallColor
) {
    val bx = ballX * size.width
    val by = ballY * size.height
    // The radius uses width only, so the ball stays round on any aspect ratio.
    val br = size.width * 0.014f

    // Scia storica
    trail.forEachIndexed { i, pos ->
        val t = (i + 1).toFloat() / (trail.size + 1)
        val trailAlpha = ((1f - t) * 0.35f).coerceAtLeast(0f) * alpha
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(ballColor.copy(alpha = trailAlpha), Color.Transparent),
                center = Offset(pos.x * size.width, pos.y * size.height),
                radius = br * 2.2f * (1f - t * 0.5f)
            ),
            radius = br * 2.2f * (1f - t * 0.5f),
            center = Offset(pos.x * size.width, pos.y * size.height)
        )
    }

    // Streak di velocità (palla nitro)
    if (speedMultiplier > 1.5f && trail.size >= 2) {
        // Streak strength ramps from 0 at multiplier 1.5 to full at 2.8. For example, 2.15 gives
        // 0.5.
        val stretchFactor = ((speedMultiplier - 1.5f) / 1.3f).coerceIn(0f, 1f)
        // The floor keeps the division finite when the ball is not moving.
        val speed = hypot(ballDx, ballDy).coerceAtLeast(0.0001f)
        // The unit vector points against the motion, so the streaks trail behind the ball.
        val nx = -ballDx / speed
        val ny = -ballDy / speed
        for (i in 0..2) {
            // Three streaks are offset by -0.008, 0 and 0.008 along the perpendicular (-ny, nx).
            // Each offset is scaled by width or height separately.
            val offset = (i - 1) * 0.008f
            val sx = bx + (-ny) * offset * size.width
            val sy = by + offset * nx * size.height
            val streakLen = br * (3f + 4f * stretchFactor)
            drawLine(
                color = ballColor.copy(alpha = 0.3f * stretchFactor * alpha),
                start = Offset(sx, sy),
                end = Offset(sx + nx * streakLen, sy + streakLen * ny),
                strokeWidth = 1.5f
            )
        }
    }

    // Bagliore esterno
    drawCircle(
        brush = Brush.radialGradient(
            listOf(ballColor.copy(alpha = 0.35f * alpha), Color.Transparent),
            center = Offset(bx, by), radius = br * 3.5f
        ),
        radius = br * 3.5f, center = Offset(bx, by)
    )
    // Corpo
    drawCircle(ballColor.copy(alpha = alpha), br, Offset(bx, by))
    // Puntino bianco
    drawCircle(Color.White.copy(alpha = 0.55f * alpha), br * 0.35f, Offset(bx - br * 0.2f, by - br * 0.2f))
}

private fun DrawScope.drawParticles(particles: List<Particle>) {
    particles.forEach { p ->
        val lifeRatio = (p.life / p.maxLife).coerceIn(0f, 1f)
        val r = p.radius * size.width * lifeRatio
        // Radius shrinks with remaining life, and particles under half a pixel are skipped.
        if (r < 0.5f) return@forEach
        drawCircle(
            brush = Brush.radialGradient(
                listOf(p.color.copy(alpha = lifeRatio * 0.9f), Color.Transparent),
                center = Offset(p.x * size.width, p.y * size.height),
                radius = r * 2.5f
            ),
            radius = r * 2.5f,
            center = Offset(p.x * size.width, p.y * size.height)
        )
        drawCircle(
            color = p.color.copy(alpha = lifeRatio),
            radius = r,
            center = Offset(p.x * size.width, p.y * size.height)
        )
    }
}
