/*
 * Paints an animated deep-sea background into a DrawScope as a PatternDrawer. It draws three faint
 * surface lines, then a stack of depth layers from DEPTH_LAYERS, and each layer fills the canvas
 * with horizontal wave rows spaced 45 px apart. Each row draws its wave line and, depending on its
 * index and on rolls of a per-layer rng, adds foam, bubble arcs, a translucent fill band, fish,
 * jellyfish or rising bubbles. All motion comes from the animState fields timeOffset, driftY and
 * pulse, which shift phase, vertical position and amplitude.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 波浪纹理
 *
 * 深海效果，多层景深叠加。
 * 多层次正弦波面 + 水下粒子 + 水母 + 鱼群 + 气泡。
 */
object WavesDrawer : PatternDrawer {

    /**
     * Draws layers in DEPTH_LAYERS order, so later layers paint over earlier ones; each layer
     * scales its alpha, drift and size through alphaMultiplier, driftMultiplier and scale.
     */
    override fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState,
    ) {
        pseudoRandom(88)
        pseudoRandom(880)

        // 水面线
        for (si in 0..2) {
            // Surface lines sit at 20%, 50% and 80% of the height, e.g. y = 200, 500 and 800 on a
            // 1000 px canvas.
            val surfaceY = size.height * (0.2f + si * 0.3f)
            val surfOffset = animState.timeOffset * size.width * 0.05f + si * 100f
            val surfPath = Path().apply {
                moveTo(-10f, surfaceY)
                var sx = -10f
                // Paths start and end 10 px beyond both edges, so the stroke never shows a gap at
                // the sides.
                while (sx <= size.width + 10f) {
                    val sy = surfaceY + sin(sx * 0.002f + surfOffset).toFloat() * 5f
                    lineTo(sx, sy)
                    sx += 5f
                }
            }
            drawPath(surfPath, colorLight.copy(alpha = colorLight.alpha * 0.06f), style = Stroke(width = 0.8f))
        }

        for ((depthIdx, layer) in DEPTH_LAYERS.withIndex()) {
            val l1Color = color.copy(alpha = color.alpha * layer.alphaMultiplier)
            val l2Color = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier)
            val l3Color = colorLight.copy(alpha = colorLight.alpha * layer.alphaMultiplier)
            // The seed depends only on the layer index, e.g. 88 for layer 0 and 111 for layer 1.
            val rng = pseudoRandom(depthIdx * 23 + 88)

            val xOffset = animState.timeOffset * size.width * 0.3f * layer.driftMultiplier
            val yShift = animState.driftY * 8f * layer.driftMultiplier
            val amplitudeScale = 1.0f + animState.pulse * 0.15f * layer.driftMultiplier

            var waveIdx = 0
            // Each layer starts 13.5 px lower than the one before it, so rows of different layers
            // do not line up.
            var yPos = depthIdx * 45f * 0.3f + yShift
            while (yPos < size.height + 45f) {
                // ampLine cycles with period 4 and freqLine with period 3, so the combination of
                // amplitude and frequency repeats every 12 rows.
                val ampLine = waveIdx % 4
                // Base amplitude per ampLine is 15, 23, 31 or 39 px before scaling by layer.scale
                // and the pulse factor.
                val amplitude = (ampLine * 8f + 15f) * layer.scale * amplitudeScale
                val freqLine = waveIdx % 3
                // Frequencies are 0.008, 0.011 or 0.014 rad per px; freqLine also picks the row's
                // colour and stroke width below.
                val frequency = 0.008f + freqLine * 0.003f
                val phase = waveIdx * 40f + xOffset

                val waveColor = when (freqLine) {
                    0 -> l1Color
                    1 -> l2Color
                    else -> l3Color
                }

                val waveWeight = when (freqLine) {
                    0 -> 2.2f
                    1 -> 1.6f
                    else -> 1.2f
                } * layer.scale

                val wavePath = Path().apply {
                    moveTo(-10f, yPos)
                    var wx = -10f
                    while (wx <= size.width + 10f) {
                        // Sums three sine harmonics with weights 1, 0.3 and 0.12, so a point can
                        // move at most 1.42 times the amplitude away from yPos.
                        val wy = yPos +
                            sin(wx * frequency + phase).toFloat() * amplitude +
                            sin(wx * frequency * 2.1f + phase * 0.7f).toFloat() * amplitude * 0.3f +
                            sin(wx * frequency * 3.7f + phase * 1.3f).toFloat() * amplitude * 0.12f
                        lineTo(wx, wy)
                        wx += 3f
                    }
                }
                drawPath(wavePath, waveColor, style = Stroke(width = waveWeight))

                // 波峰泡沫
                if (ampLine == 0) {
                    // coerceAtLeast(1) keeps the modulus from being zero when the canvas is
                    // narrower than 1 px.
                    val foamX = (rng.next() % size.width.toInt().coerceAtLeast(1)).toFloat()
                    // Foam uses only the main harmonic, so it sits near the drawn line rather than
                    // exactly on it.
                    val foamY = yPos + sin(foamX * frequency + phase).toFloat() * amplitude
                    val foamPath = Path().apply {
                        // Two cubic curves form a small closed cap that rises above foamY by up to
                        // 0.6 times the amplitude, and the cap is filled at 8% of the layer's
                        // light alpha.
                        moveTo(foamX - amplitude * 0.4f, foamY)
                        cubicTo(
                            foamX - amplitude * 0.2f, foamY - amplitude * 0.5f,
                            foamX + amplitude * 0.3f, foamY - amplitude * 0.6f,
                            foamX + amplitude * 0.5f, foamY - amplitude * 0.2f,
                        )
                        cubicTo(
                            foamX + amplitude * 0.3f, foamY - amplitude * 0.1f,
                            foamX + amplitude * 0.1f, foamY + amplitude * 0.1f,
                            foamX - amplitude * 0.1f, foamY,
                        )
                        close()
                    }
                    drawPath(foamPath, l3Color.copy(alpha = l3Color.alpha * 0.08f))
                }

                // 泡沫
                if (waveIdx % 2 == 0) {
                    var bx = (rng.next() % 40).toFloat()
                    while (bx < size.width) {
                        val bsy = yPos + sin(bx * frequency + phase).toFloat() * amplitude
                        // Subtracting moves the arc 0.35 times the amplitude upward on screen,
                        // above the main-harmonic point.
                        val waveBottomY = bsy - amplitude * 0.35f
                        val spawnY = (animState.pulse * 3f) * layer.driftMultiplier

                        if (rng.next() % 3 == 0) {
                            val bubbleCount = 8 + rng.next() % 5
                            for (bi in 0 until bubbleCount) {
                                val bubbleR = (4f + rng.next() % 4) * layer.scale
                                // Angles run from 0 up to just under PI, so the dots trace the
                                // lower half of an ellipse that is squashed to half height.
                                val ba = (bi * PI / bubbleCount).toFloat()
                                val bdx = bx + cos(ba) * bubbleR
                                val bdy = waveBottomY + spawnY + sin(ba) * bubbleR * 0.5f - bubbleR * 0.3f
                                drawCircle(
                                    color = l3Color,
                                    radius = (1.5f + rng.next() % 2) * layer.scale,
                                    center = Offset(bdx, bdy),
                                )
                            }
                        }
                        bx += rng.next() % 18 + 20f
                    }
                }

                // The fill band is drawn only on freqLine 0 rows whose next row still lies above
                // the bottom edge; it spans from the main-harmonic curve down to yPos + 27.
                if (freqLine == 0 && yPos + 45f < size.height) {
                    val fillPath = Path().apply {
                        moveTo(-10f, yPos)
                        var fx = -10f
                        while (fx <= size.width + 10f) {
                            val fy = yPos + sin(fx * frequency + phase).toFloat() * amplitude
                            lineTo(fx, fy)
                            fx += 4f
                        }
                        val fillBottom = yPos + 45f * 0.6f
                        lineTo(size.width + 10f, fillBottom)
                        lineTo(-10f, fillBottom)
                        close()
                    }
                    drawPath(fillPath, l3Color.copy(alpha = l3Color.alpha * 0.25f))
                }

                // 鱼群
                if (rng.next() % 33 == 0) {
                    val fishX = (rng.next() % size.width.toInt().coerceAtLeast(1)).toFloat()
                    val fishY = yPos + 45f * 0.3f + (rng.next() % 10).toFloat()
                    drawFish(Offset(fishX, fishY), 12f * layer.scale, l2Color, l3Color, rng.next() % 2 == 0)
                }

                // 水母
                if (rng.next() % 50 == 0) {
                    val jfX = (rng.next() % size.width.toInt().coerceAtLeast(1)).toFloat()
                    val jfY = yPos + 18f + (rng.next() % 8).toFloat()
                    drawJellyfish(Offset(jfX, jfY), 15f * layer.scale, l3Color, l2Color, animState)
                }

                // 气泡
                if (rng.next() % 20 == 0) {
                    // Same width guard as for foam; the group starts 22.5 px below the row,
                    // halfway to the next one.
                    val bgX = (rng.next() % size.width.toInt().coerceAtLeast(1)).toFloat()
                    val bgY = yPos + 22.5f
                    val bubbleGroupSize = 4 + rng.next() % 4
                    for (bgi in 0 until bubbleGroupSize) {
                        val br = (2f + (rng.next() % 4)) * layer.scale
                        // Each bubble sits 2.5 radii higher than the previous one, and the whole
                        // group rises as timeOffset grows.
                        val by = bgY - bgi * 2.5f * br - animState.timeOffset * 15f
                        val bwx = bgX + ((rng.next() % 6) - 3).toFloat()
                        drawCircle(
                            color = l3Color.copy(alpha = l3Color.alpha * (0.6f * (1f - bgi.toFloat() / bubbleGroupSize))),
                            radius = br,
                            center = Offset(bwx, by),
                            style = Stroke(width = 0.8f),
                        )
                    }
                }

                // The row index advances together with yPos, so ampLine and freqLine keep cycling
                // as rows move down.
                yPos += 45f
                waveIdx++
            }
        }
    }

    /**
     * Draws an oval body 1.2·sz wide and 0.6·sz tall centred on center, a triangular tail from the
     * body edge out to one sz behind it, and an eye 0.3·sz ahead; dir mirrors the tail and eye for
     * left-facing fish.
     */
    private fun DrawScope.drawFish(
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color,
        facingRight: Boolean,
    ) {
        val dir = if (facingRight) 1f else -1f

        // 鱼身体
        drawOval(color, topLeft = Offset(center.x - sz * 0.6f, center.y - sz * 0.3f), size = Size(sz * 1.2f, sz * 0.6f))
        // 鱼尾
        val tail = Path().apply {
            moveTo(center.x - dir * sz * 0.6f, center.y)
            lineTo(center.x - dir * sz * 1.0f, center.y - sz * 0.3f)
            lineTo(center.x - dir * sz * 1.0f, center.y + sz * 0.3f)
            close()
        }
        drawPath(tail, color)
        // 鱼眼
        drawCircle(colorLight, radius = sz * 0.08f, center = Offset(center.x + dir * sz * 0.3f, center.y - sz * 0.05f))
    }

    /**
     * Fills and outlines a dome whose control points 1.2·sz above center put its peak about 0.9·sz
     * up, then hangs wavy tentacles below it. The tentacle count is 4 plus (x·7) % 3, e.g. x = 10
     * gives 70 % 3 = 1 and so 5 tentacles, which stays in 4..6 for non-negative x. Tentacles are
     * spread across 1.2·sz, alternate between lengths of sz and 1.4·sz, and each has 5 segments
     * whose sideways offset accumulates, so it swings with timeOffset.
     */
    private fun DrawScope.drawJellyfish(
        center: Offset,
        sz: Float,
        color: Color,
        colorMed: Color,
        animState: PatternAnimationState,
    ) {
        // 伞盖
        val bell = Path().apply {
            moveTo(center.x - sz, center.y)
            cubicTo(center.x - sz, center.y - sz * 1.2f, center.x + sz, center.y - sz * 1.2f, center.x + sz, center.y)
            // close() joins the two bell ends with a straight base along center.y.
            close()
        }
        drawPath(bell, color.copy(alpha = color.alpha * 0.6f))
        drawPath(bell, colorMed, style = Stroke(width = 0.8f))

        // 触手
        val tentCount = 4 + (center.x * 7).toInt() % 3
        for (ti in 0 until tentCount) {
            var tx = center.x - sz * 0.6f + (ti * sz * 1.2f / tentCount)
            val tLen = sz * (1.0f + (ti % 2) * 0.4f)
            val tPath = Path().apply {
                moveTo(tx, center.y)
                var ay = center.y
                for (sy in 0 until 5) {
                    ay += tLen / 5
                    // 横向偏移逐段累加
                    tx += sin((ay * 0.15f + animState.timeOffset * 4 * PI).toFloat()) * sz * 0.15f
                    lineTo(tx, ay)
                }
            }
            drawPath(tPath, color.copy(alpha = color.alpha * 0.4f), style = Stroke(width = 0.7f))
        }
    }
}
