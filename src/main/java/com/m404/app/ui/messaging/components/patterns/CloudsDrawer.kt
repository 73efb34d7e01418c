/*
 * Draws an animated sky into a Compose DrawScope: a sun with rotating rays, then, for each entry
 * of DEPTH_LAYERS, a jittered set of clouds, each possibly followed by rain, trails, lightning,
 * birds and a rainbow. Each layer seeds two generators from its index alone: one places the clouds
 * and one makes every per-cloud choice. Motion comes only from PatternAnimationState values
 * (drift, pulse, rotation, timeOffset). The per-cloud generator is also passed into the cumulus
 * and lightning helpers, so the order and number of next() calls decide which features later
 * clouds in the layer get.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/**
 * Clouds pattern: cumulus bubbly clusters, cirrus wispy streaks, stratus
 * flat layers, rain curtains, lightning bolts, rainbows, and a rotating sun.
 */
object CloudsDrawer : PatternDrawer {

    override fun DrawScope.draw(
        color: Color, colorMed: Color,
        colorLight: Color, animState: PatternAnimationState
    ) {
        // The receiver is captured under a name so the private helpers, which are plain functions
        // rather than DrawScope extensions, can draw into it.
        val drawScope = this
        // Sun halo with rotating rays
        drawSun(drawScope, Offset(drawScope.size.width * 0.82f, drawScope.size.height * 0.08f),
            20f, color, colorLight, animState)

        // Scattered clouds at different depths with jittered positions
        for ((layerIdx, layer) in DEPTH_LAYERS.withIndex()) {
            // Each layer fades all three colours by the same alphaMultiplier, so a layer with
            // multiplier 0.5 draws at half the alpha of the input colours.
            val lColor = color.copy(alpha = color.alpha * layer.alphaMultiplier)
            val lMed = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier)
            val lLight = colorLight.copy(alpha = colorLight.alpha * layer.alphaMultiplier)
            // Positions use their own seeded generator, separate from the per-cloud one below. How
            // many values a cloud consumes therefore never moves where the clouds sit.
            val layerRng = pseudoRandom(layerIdx * 19 + 99)

            // Positions come from a grid with 240px spacing, with each point displaced by up to
            // 40% of that spacing.
            val cloudPositions = generateJitteredPositions(
                drawScope.size.width, drawScope.size.height,
                baseSpacing = 240f, jitterFactor = 0.4f, rng = layerRng
            )
            // This generator drives every later random choice for the layer. Calls inside
            // drawCumulusCluster and drawBranchedLightning advance it too.
            val rng = pseudoRandom(layerIdx * 41 + 99)

            val layerDriftMult = layer.driftMultiplier
            // Drift is scaled per layer. With driftX 1 and driftMultiplier 0.5, clouds shift 20px
            // right.
            val driftOffsetX = animState.driftX * 40f * layerDriftMult
            val driftOffsetY = animState.driftY * 20f * layerDriftMult

            // Subtle breathing pulse for the whole cloud group
            val breathe = 1f + animState.pulse * 0.15f * layerDriftMult

            for ((baseX, baseY) in cloudPositions) {
                // Apply drift to cloud position
                val cx = baseX + driftOffsetX
                // Every feature below is placed from the drifted centre, so rain, birds and
                // lightning travel with their cloud.
                val cy = baseY + driftOffsetY
                val cCenter = Offset(cx, cy)

                // This draw happens for every cloud before size and type are chosen. Both size
                // branches take exactly one more value, keeping the sequence aligned.
                val isLargeCloud = rng.next() % 8 == 0
                // For a non-negative draw, large clouds span 80–109 and others 65–109 before layer
                // scale and breathing are applied.
                val baseSize = if (isLargeCloud) (80 + rng.next() % 30).toFloat() else (65 + rng.next() % 45).toFloat()
                val cloudSize = baseSize * layer.scale * breathe
                // For a non-negative draw, values 0–59 pick cumulus, 60–84 stratus and 85–99
                // cirrus.
                val cloudType = rng.next() % 100

                when {
                    cloudType < 60 -> drawCumulusCluster(drawScope, cCenter, cloudSize, lColor, lMed, lLight, rng, isLargeCloud)
                    cloudType < 85 -> drawStratus(drawScope, cCenter, cloudSize, lMed, lLight)
                    else -> drawCirrus(drawScope, cCenter, cloudSize, lLight)
                }

                // Rain curtain — streaks drift vertically with animation
                if (rng.next() % 4 == 0 && cloudType < 85) {
                    // Each rain curtain has between 10 and 20 streaks.
                    val rainCount = 10 + rng.next() % 11
                    val rainBaseY = cy + cloudSize * 0.4f
                    // Slow vertical drift of rain columns
                    val rainDrift = animState.timeOffset * drawScope.size.height * 0.8f * layerDriftMult
                    for (j in 0 until rainCount) {
                        // Streaks spread across 1.2 cloud-widths starting at cx − 0.6·size.
                        // coerceAtLeast(1) keeps the modulo divisor from being zero for tiny
                        // clouds.
                        val rx = cx - cloudSize * 0.6f + (rng.next() % (cloudSize * 1.2f).toInt().coerceAtLeast(1))
                        // The modulo by height + 50 and the −25 make streaks wrap from bottom to
                        // top. With height 800 and a sum of 900: 900 % 850 = 50, and 50 − 25 = 25.
                        val rainY = ((rainBaseY + rng.next() % 30 + rainDrift) %
                            (drawScope.size.height + 50f)) - 25f
                        val rainLen = 20f + rng.next() % 25
                        // Alpha fades with depth: 0.6 at the top, 0.3 at the bottom, never below
                        // 0.1 once a streak wraps past the height.
                        val rainAlpha = (0.6f - (rainY / drawScope.size.height) * 0.3f).coerceAtLeast(0.1f)
                        drawScope.drawLine(
                            lLight.copy(alpha = lLight.alpha * rainAlpha),
                            Offset(rx, rainY), Offset(rx - 2f, rainY + rainLen), 1.5f
                        )
                        // A small droplet sits at each streak's lower, slanted end.
                        drawScope.drawCircle(lLight.copy(alpha = lLight.alpha * 0.4f), 2f, Offset(rx - 2f, rainY + rainLen))
                    }
                    // Organic puddle at ground level
                    if (rng.next() % 3 == 0) {
                        val puddleX = cx + (rng.next() % 60 - 30)
                        // Puddles sit 20–34px above the bottom edge, whatever the cloud's height.
                        val puddleY = drawScope.size.height - 20f - rng.next() % 15
                        val puddleW = 20f + rng.next() % 20
                        val puddleH = puddleW * 0.35f
                        drawScope.drawOval(lLight.copy(alpha = lLight.alpha * 0.1f),
                            Offset(puddleX - puddleW, puddleY - puddleH), Size(puddleW * 2f, puddleH * 2f))
                        // Elliptical ripples
                        for (r in 1..2) {
                            // Ripple radii are 0.3 and 0.6 of the puddle width, swelling by up to
                            // 20% with pulse. Alpha drops from 0.10 to 0.05 for the outer ring.
                            val rr = puddleW * 0.3f * r * (1f + animState.pulse * 0.2f)
                            drawScope.drawOval(lLight.copy(alpha = lLight.alpha * (0.15f - r * 0.05f)),
                                Offset(puddleX - rr, puddleY - rr * 0.35f), Size(rr * 2f, rr * 0.7f),
                                style = Stroke(width = 0.6f))
                        }
                    }
                }

                // Wispy parallel trails
                if (rng.next() % 5 == 0) {
                    // Three trails start at the cloud's right edge, each 4px lower and dimmer than
                    // the last.
                    for (t in 0..2) {
                        val ty = cy + (rng.next() % 30 - 15) + t * 4f
                        val tx = cx + cloudSize * 0.5f
                        val len = 50f + rng.next() % 50
                        val trailPath = Path().apply {
                            moveTo(tx, ty)
                            // Each trail has a slightly different curve
                            quadraticTo(tx + len * 0.5f, ty - 3f + t.toFloat(), tx + len, ty + t * 2f)
                        }
                        drawScope.drawPath(trailPath,
                            lLight.copy(alpha = lLight.alpha * (0.6f - t * 0.15f)), style = Stroke(width = 0.6f))
                    }
                }

                // Branched lightning — starts from drifted cloud position
                if (rng.next() % 20 == 0) {
                    // The bolt flashes brightly only when pulse exceeds 0.9 and timeOffset is
                    // positive. Otherwise it stays faint at 15%.
                    val lightAlpha = if (animState.timeOffset > 0 && animState.pulse > 0.9f) 0.8f else 0.15f
                    drawBranchedLightning(
                        drawScope,
                        Offset(cx, cy + cloudSize * 0.3f),
                        40f + rng.next() % 30,
                        lColor.copy(alpha = lColor.alpha * lightAlpha),
                        rng
                    )
                }

                // Birds — positioned near clouds
                if (rng.next() % 12 == 0) {
                    // `..` binds looser than `+`, so the range is 0..(1 + draw % 2): two or three
                    // birds for non-negative draws.
                    for (i in 0..1 + rng.next() % 2) {
                        // Each bird is offset 18px right and 8px higher than the previous one,
                        // forming a rising line above the cloud's right side.
                        val bx = cx + cloudSize * 0.3f + i * 18f
                        val by = cy - cloudSize * 0.5f - i * 8f
                        val bw = 12f + rng.next() % 8
                        val bh = 6f
                        val birdPath = Path().apply {
                            moveTo(bx - bw / 2, by + bh / 2)
                            // Simple M-shaped bird wing
                            quadraticTo(bx - bw * 0.15f, by - bh / 3, bx, by)
                            quadraticTo(bx + bw * 0.15f, by - bh / 3, bx + bw / 2, by + bh / 2)
                        }
                        drawScope.drawPath(birdPath, lMed, style = Stroke(width = 1f))
                    }
                }

                // Rainbow — curves above cloud
                if (rng.next() % 50 == 0) {
                    // The rainbow uses the unfaded base colours rather than the layer-scaled ones.
                    drawRainbow(drawScope, Offset(cx, cy + cloudSize * 0.5f),
                        cloudSize * 1.5f, colorLight, colorMed, color)
                }
            }
        }
    }

    /**
     * Draws two concentric discs and then 12 tapered rays rotating about cx.
     */
    private fun drawSun(
        drawScope: DrawScope, cx: Offset, radius: Float,
        color: Color, colorLight: Color, animState: PatternAnimationState
    ) {
        val sunColor = colorLight.copy(alpha = colorLight.alpha * 0.5f)
        drawScope.drawCircle(sunColor, radius, cx)
        drawScope.drawCircle(color.copy(alpha = color.alpha * 0.3f), radius * 0.7f, cx)
        // Rotating rays with varying lengths
        val rotationOffset = animState.rotation * 30f
        for (i in 0 until 12) {
            val baseAngle = (i * 30f + rotationOffset) % 360f
            val angle = toRadians(baseAngle)
            val innerR = radius * 1.1f
            // Ray lengths cycle through 40, 55 and 70 beyond the radius, and widths alternate
            // between 4 and 2.5.
            val len = 40f + (i % 3) * 15f  // varying ray lengths
            val outerR = radius + len
            val rayWidth = 4f - (i % 2) * 1.5f  // varying thickness

            // Each ray is a tapered triangle
            val rayPath = Path().apply {
                val cosA = cos(angle); val sinA = sin(angle)
                // Adding π/2 to the angle gives the perpendicular direction, so the two base
                // corners sit half a ray-width either side of the ray at innerR.
                moveTo(cx.x + cosA * innerR + cos(angle + 1.5707964f) * rayWidth * 0.5f,
                    cx.y + sinA * innerR + sin(angle + 1.5707964f) * rayWidth * 0.5f)
                lineTo(cx.x + cosA * outerR, cx.y + sinA * outerR)
                lineTo(cx.x + cosA * innerR - cos(angle + 1.5707964f) * rayWidth * 0.5f,
                    cx.y + sinA * innerR - sin(angle + 1.5707964f) * rayWidth * 0.5f)
                close()
            }
            // Ray alpha is 0.6 of sunColor, so 0.3 of colorLight's alpha.
            drawScope.drawPath(rayPath, sunColor.copy(alpha = sunColor.alpha * 0.6f))
        }
    }

    /**
     * Shapes are painted back to front: the flat shadow base, then the side bubbles, then the top
     * bubbles and highlights over them.
     */
    private fun drawCumulusCluster(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorMed: Color, colorLight: Color,
        rng: SimpleRng, isLargeCloud: Boolean
    ) {
        // Shadow base — wide flat bottom
        drawScope.drawRoundRect(colorLight,
            Offset(center.x - size * 1.1f, center.y + size * 0.1f),
            Size(size * 2.2f, size * 0.45f), CornerRadius(size * 0.2f))
        // Main bubble clusters
        drawScope.drawCircle(color, size * 0.7f, Offset(center.x, center.y - size * 0.05f))
        // The two side bubbles use the medium colour so the centre and top bubbles in the main
        // colour read as closer.
        drawScope.drawCircle(colorMed, size * 0.65f, Offset(center.x - size * 0.6f, center.y + 3f))
        drawScope.drawCircle(colorMed, size * 0.68f, Offset(center.x + size * 0.55f, center.y + 4f))
        drawScope.drawCircle(color, size * 0.55f, Offset(center.x - size * 0.25f, center.y - size * 0.4f))
        drawScope.drawCircle(color, size * 0.5f, Offset(center.x + size * 0.3f, center.y - size * 0.35f))

        // Puffy highlight arc
        val highlightPath = Path().apply {
            moveTo(center.x - size * 0.4f, center.y - size * 0.6f)
            cubicTo(
                center.x - size * 0.15f, center.y - size * 0.85f,
                center.x + size * 0.15f, center.y - size * 0.85f,
                center.x + size * 0.4f, center.y - size * 0.55f
            )
        }
        drawScope.drawPath(highlightPath, colorLight.copy(alpha = colorLight.alpha * 0.4f),
            style = Stroke(width = 1f))

        // Highlight dome on top
        drawScope.drawCircle(color.copy(alpha = color.alpha * 0.4f),
            size * 0.35f, Offset(center.x + size * 0.1f, center.y - size * 0.55f))

        // Hero flourishes
        if (isLargeCloud || rng.next() % 3 == 0) {
            // If isLargeCloud is true, the `||` skips the extra draw, so large clouds consume one
            // fewer value here than small ones.
            val extraOx = (rng.next() % 20 - 10).toFloat()
            val extraOy = (rng.next() % 10).toFloat()
            drawScope.drawCircle(colorMed, size * 0.65f * 0.6f,
                Offset(center.x + size * 0.7f + extraOx, center.y + extraOy))
            drawScope.drawCircle(colorLight, size * 0.65f * 0.45f,
                Offset(center.x + size * 0.9f + extraOx, center.y + extraOy + 5f))
            drawScope.drawCircle(colorMed, size * 0.65f * 0.4f,
                Offset(center.x + size * 0.6f + extraOx, center.y + extraOy - size * 0.65f * 0.3f))
        }
    }

    /**
     * The band is three times size wide and 0.4·size tall, with corners rounded to 40% of the
     * height.
     */
    private fun drawStratus(drawScope: DrawScope, center: Offset, size: Float,
                           colorMed: Color, colorLight: Color) {
        // Layered horizontal bands with wavy texture
        val width = size * 3f
        val height = size * 0.4f
        drawScope.drawRoundRect(colorMed,
            Offset(center.x - width / 2, center.y - height / 2),
            Size(width, height), CornerRadius(height * 0.4f))

        // Wavy internal texture lines sampled every 5px
        for (i in 0..2) {
            // The three lines sit at −25%, 0 and +25% of the height around the centre.
            val lineY = center.y - height * 0.25f + i * height * 0.25f
            val wavePath = Path().apply {
                moveTo(center.x - width / 2 + 10f, lineY)
                var x = center.x - width / 2 + 10f
                while (x < center.x + width / 2 - 10f) {
                    // The wave phase uses absolute x, not x relative to the cloud, so the ripple
                    // pattern stays fixed to the screen as the band drifts. Amplitude is 12% of
                    // the band height.
                    val waveOffset = sin(0.04f * x + 2f * i) * height * 0.12f
                    lineTo(x, waveOffset + lineY)
                    x += 5f
                }
            }
            drawScope.drawPath(wavePath, colorLight.copy(alpha = colorLight.alpha * (0.5f - i * 0.12f)), style = Stroke(width = 0.7f))
        }
    }

    private fun drawCirrus(drawScope: DrawScope, center: Offset, size: Float, colorLight: Color) {
        // Wispy feathers with smooth Bezier curves
        val feathers = 3 + (center.x * 13).toInt() % 3
        for (i in 0 until feathers) {
            // Feathers start a quarter of size apart. Each is 0.1·size longer and 0.1 alpha
            // fainter than the one before.
            val fx = center.x - size * 0.5f + i * size * 0.25f
            val fy = center.y + (i - 1) * 5f
            val curve = Path().apply {
                moveTo(fx, fy)
                // Single curved stroke using quadraticTo
                val endX = fx + size * (0.6f + i * 0.1f)
                val midX = (fx + endX) / 2 + (i - 1) * 10f
                quadraticTo(midX, fy - size * 0.15f, endX, fy + (i - 1) * 8f)
            }
            drawScope.drawPath(curve, colorLight.copy(alpha = colorLight.alpha * (0.7f - i * 0.1f)), style = Stroke(width = 0.8f))
        }
    }

    /** Branched lightning — main bolt with diagonal forks */
    private fun drawBranchedLightning(
        drawScope: DrawScope, start: Offset, height: Float,
        color: Color, rng: SimpleRng
    ) {
        // The bolt has 4 or 5 segments whose ends are evenly spaced down to start.y + height.
        val segs = 4 + rng.next() % 2
        var prevPoint = start
        for (s in 0 until segs) {
            // The x jitter is measured from start.x rather than the previous point, so the bolt
            // zigzags within about ±6px instead of wandering.
            val x = start.x + (rng.next() % 12 - 6)
            val y = start.y + (s + 1).toFloat() / segs * height

            // Main bolt segment
            drawScope.drawLine(color, prevPoint, Offset(x, y), 1.8f)

            // Occasional fork
            if (s > 0 && rng.next() % 3 == 0) {
                val forkLen = height * 0.3f
                val forkDirection = if (rng.next() % 2 == 0) 1f else -1f
                drawScope.drawLine(
                    color.copy(alpha = color.alpha * 0.6f),
                    Offset(x, y),
                    Offset(x + forkDirection * forkLen * 0.5f, y + forkLen * 0.5f),
                    1f
                )
            }
            prevPoint = Offset(x, y)
        }
    }

    /**
     * Draws five nested arches, each 3px smaller in radius than the last, cycling through the
     * three colours at low alpha.
     */
    private fun drawRainbow(drawScope: DrawScope, center: Offset, radius: Float,
                           colorLight: Color, colorMed: Color, color: Color) {
        // Multiple nested Bezier arches
        val arcs = listOf(
            color.copy(alpha = color.alpha * 0.15f),
            colorMed.copy(alpha = colorMed.alpha * 0.12f),
            colorLight.copy(alpha = colorLight.alpha * 0.15f),
            colorMed.copy(alpha = colorMed.alpha * 0.1f),
            color.copy(alpha = color.alpha * 0.12f)
        )
        arcs.forEachIndexed { i, arcColor ->
            val rr = radius - i * 3f
            // Use Bezier for smooth arc
            val arcPath = Path().apply {
                // Control points for smooth arch
                moveTo(center.x - rr, center.y)
                // With both control points 0.8·rr above the ends, the cubic peaks at 0.75 × 0.8 =
                // 0.6·rr above center.
                cubicTo(
                    center.x - rr, center.y - rr * 0.8f,
                    center.x + rr, center.y - rr * 0.8f,
                    center.x + rr, center.y
                )
            }
            drawScope.drawPath(arcPath, color = arcColor, style = Stroke(width = 2f))
        }
    }
}
