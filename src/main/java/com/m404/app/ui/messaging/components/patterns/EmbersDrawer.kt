/*
 * Paints the embers background. For each depth layer it scatters ember positions over the canvas,
 * then draws each ember in order: glow, stacked base segments with contour lines, eyes and edge
 * marks, ground glow, swaying flames, smoke wisps, twinkling embers, rising sparks with trails,
 * and smoke columns. Layout and sizes come from two generators seeded from the layer index.
 * PatternAnimationState supplies the drift, pulse and time that move these shapes. drawFlameLayer
 * builds the wobbling closed teardrop used for both the flames and the smoke wisps.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.sin

internal object EmbersDrawer : PatternDrawer {

    override fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState
    ) {
        // Layers are drawn in list order, so later layers paint over earlier ones. Each layer
        // scales the alpha of all three input colours by its alphaMultiplier, which keeps the
        // tints' relative strengths.
        DEPTH_LAYERS.forEachIndexed { layerIndex, layer ->
            val layerColor = color.copy(alpha = color.alpha * layer.alphaMultiplier)
            val layerMed = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier)
            val layerLight = colorLight.copy(alpha = colorLight.alpha * layer.alphaMultiplier)

            // Shared by the position generator and the flame spread below, where 0.4 × 170 gives
            // 68 px.
            val cellSize = 170f
            // Positions come from a generator seeded with 77 + 17·layerIndex. Every per-ember
            // detail draws from a second generator seeded with 77 + 43·layerIndex. Both are
            // rebuilt on each draw call.
            val positions = generateJitteredPositions(
                size.width, size.height, cellSize, 0.3f,
                pseudoRandom(77 + layerIndex * 17)
            )
            // Every next() call below consumes this sequence in a fixed order across all embers of
            // the layer. Adding, removing or reordering a call shifts the values that every later
            // feature and ember receives.
            val stableRng = pseudoRandom(77 + layerIndex * 43)

            positions.forEach { (baseX, baseY) ->
                val x = baseX + animState.driftX * 5f * layer.driftMultiplier
                val y = baseY + animState.driftY * 3f * layer.driftMultiplier
                val emberScale = layer.scale
                // A pulse of 0..1 grows the glow radii by up to 15%.
                val pulseScale = 1f + animState.pulse * 0.15f

                // === CENTER GLOW ===
                val centerGlowR = 120f * emberScale * pulseScale
                // Two faint concentric discs, at base radii 120 and 80, form the halo. They are
                // drawn first, so everything else sits on top.
                drawCircle(
                    color = layerColor.copy(alpha = layerColor.alpha * 0.12f),
                    radius = centerGlowR,
                    center = Offset(x, y)
                )
                drawCircle(
                    color = layerColor.copy(alpha = layerColor.alpha * 0.06f),
                    radius = 80f * emberScale * pulseScale,
                    center = Offset(x, y)
                )

                // === BASE ===
                val numBaseSegments = 2 + stableRng.next() % 2
                // This shadows the position's baseY from the destructuring. From here on, baseY
                // means the top of the first base segment, 15·scale below the ember centre.
                val baseY = y + 15f * emberScale

                // Base segments
                for (seg in 0 until numBaseSegments) {
                    // For non-negative draws, width is 70–99 and height is 14–18 before scaling.
                    // The −5..4 px horizontal jitter on the next lines is not scaled.
                    val baseWidth = (70 + stableRng.next() % 30) * emberScale
                    val baseHeight = (14 + stableRng.next() % 5) * emberScale
                    val baseTaper = stableRng.next() % 20
                    val baseStartX = x - baseWidth * 0.5f + (stableRng.next() % 10 - 5)
                    // Each segment starts 0.7 of its own height below the previous start, so
                    // consecutive segments overlap by about 30%.
                    val segY = baseY + seg * baseHeight * 0.7f
                    drawRoundRect(
                        color = layerMed,
                        topLeft = Offset(baseStartX, segY),
                        size = Size(baseWidth, baseHeight),
                        cornerRadius = CornerRadius(6f)
                    )

                    // Contour lines (4-6)
                    val numLines = 4 + stableRng.next() % 3
                    for (l in 0 until numLines) {
                        // Lines start at 15% of the height and step down by 0.7/numLines. With 4
                        // lines they fall at 0.15, 0.325, 0.5 and 0.675 of the height.
                        val lineY = segY + baseHeight * (0.15f + l.toFloat() * 0.7f / numLines)
                        val path = Path()
                        path.moveTo(baseStartX + 3f, lineY)
                        var lx = baseStartX + 3f
                        // The polyline is sampled every 6 px with a ±1.5 px sine ripple whose
                        // phase shifts with the line index. It stops 3 px short of each end, so a
                        // base no wider than 6 px gets only its starting point.
                        while (lx < baseStartX + baseWidth - 3f) {
                            path.lineTo(lx, lineY + sin(lx * 0.15f + l.toFloat()) * 1.5f)
                            lx += 6f
                        }
                        drawPath(path, layerLight.copy(alpha = layerLight.alpha * 0.3f), style = Stroke(width = 0.5f))
                    }

                    // Eyes (2-3)
                    val numEyes = 2 + stableRng.next() % 2
                    for (e in 0 until numEyes) {
                        // For non-negative draws, eyes land between 20% and 79% of the width and
                        // between 30% and 69% of the height. The remainder is taken as an integer
                        // before the float division.
                        val eyeX = baseStartX + (stableRng.next() % 60 / 100f + 0.2f) * baseWidth
                        val eyeY = segY + (stableRng.next() % 40 / 100f + 0.3f) * baseHeight
                        drawOval(
                            color = layerLight.copy(alpha = layerLight.alpha * 0.3f),
                            topLeft = Offset(eyeX - 2f, eyeY - 1.5f),
                            size = Size(4f, 3f)
                        )
                    }

                    // Bite marks (2 per segment)
                    drawLine(
                        color = layerColor.copy(alpha = layerColor.alpha * 0.4f),
                        start = Offset(baseStartX, segY),
                        end = Offset(baseStartX + baseWidth * 0.3f, segY),
                        strokeWidth = 1.5f
                    )
                    // Together with the previous stroke, these two short lines along the segment's
                    // top edge cover the outer 30% on each side and leave the middle 40% open.
                    drawLine(
                        color = layerColor.copy(alpha = layerColor.alpha * 0.3f),
                        start = Offset(baseStartX + baseWidth * 0.7f, segY),
                        end = Offset(baseStartX + baseWidth, segY),
                        strokeWidth = 1.5f
                    )
                }

                // Ground glow (8-12)
                val numGlow = 8 + stableRng.next() % 5
                for (g in 0 until numGlow) {
                    val dx = x + (stableRng.next() % 80 - 40)
                    // Glow dots sit below the stack, using 12·scale per segment as its depth. They
                    // add up to 7 px of vertical scatter and −40..39 px of horizontal scatter.
                    val dy = baseY + numBaseSegments * 12f * emberScale + (stableRng.next() % 8)
                    drawCircle(
                        color = layerMed.copy(alpha = layerMed.alpha * 0.2f),
                        radius = (1f + stableRng.next() % 2) * emberScale,
                        center = Offset(dx, dy)
                    )
                }

                // === FLAMES (4-7) — organic frame-based dancing ===
                val numFlames = 4 + stableRng.next() % 4
                for (f in 0 until numFlames) {
                    // Flames spread over 68 px, starting 34 px left of the centre, and this spread
                    // is not scaled. With 4 flames the offsets are −34, −17, 0 and 17.
                    val flameXBase = x - 34f + f.toFloat() * cellSize * 0.4f / numFlames
                    val flameX = flameXBase + (stableRng.next() % 10 - 5)
                    val flameY = y + 10f * emberScale
                    val flameH = (50 + stableRng.next() % 50) * emberScale
                    val flameW = 15f + stableRng.next() % 15

                    // Animated sway — each flame has unique frequency
                    val swayFreq = 4f + (f % 3).toFloat()
                    // In the animated modifier, timeOffset runs from 0 to 1 over a 60 s loop. A
                    // whole-number frequency of 4, 5 or 6 therefore completes whole sine periods,
                    // and the sway matches at both ends of the loop. The f·1.5 term offsets the
                    // phase between flames.
                    val sway = sin((animState.timeOffset * 2 * PI * swayFreq + f * 1.5f).toFloat()) * 18f * layer.driftMultiplier
                    // Height pulses between 0.85 and 1.15 of flameH. The three calls below nest
                    // shrinking shapes whose sway weight falls from 0.8 to 0.6 to 0.3, so the core
                    // moves least. Seeds f, f+100 and f+200 give each shape its own wiggle phase,
                    // and the white core's alpha ignores the input colours.
                    val pulseH = 0.85f + animState.pulse * 0.3f

                    // Base flame shape
                    drawFlameLayer(Offset(flameX + sway * 0.8f, flameY), flameW * 1f, flameH * pulseH, layerColor.copy(alpha = layerColor.alpha * 0.25f), animState, f)
                    // Middle layer
                    drawFlameLayer(Offset(flameX + sway * 0.6f, flameY), flameW * 0.65f, flameH * 0.65f * pulseH, layerLight.copy(alpha = layerLight.alpha * 0.2f), animState, f + 100)
                    // Hot core
                    drawFlameLayer(Offset(flameX + sway * 0.3f, flameY), flameW * 0.3f, flameH * 0.3f * pulseH, Color.White.copy(alpha = layer.alphaMultiplier * 0.12f), animState, f + 200)
                }

                // === SMOKE WISPS (3) ===
                val numWisps = 3
                for (w in 0 until numWisps) {
                    // Wisps reuse the flame shape at a fixed 6 px width. Their seeds start at 300,
                    // so their wiggle differs from the flames'.
                    val wispX = x + (stableRng.next() % 40 - 20)
                    val wispY = y + 8f * emberScale
                    val wispH = (15 + stableRng.next() % 10) * emberScale
                    drawFlameLayer(Offset(wispX, wispY), 6f, wispH * (0.8f + animState.pulse * 0.3f), layerLight.copy(alpha = layerLight.alpha * 0.15f), animState, w + 300)
                }

                // === HOT EMBERS (12-20) ===
                val numEmbers = 12 + stableRng.next() % 9
                for (em in 0 until numEmbers) {
                    val ex = x + (stableRng.next() % 60 - 30)
                    val ey = baseY + (stableRng.next() % 20 - 5)
                    val sz = (3f + stableRng.next() % 5) * emberScale
                    // Picks one of three fixed brightness levels for each ember.
                    val brightness = when (stableRng.next() % 3) {
                        0 -> 0.8f
                        1 -> 0.5f
                        else -> 0.2f
                    }
                    // Ember glow & twinkle
                    val emberPhase = sin((em.toFloat() + animState.timeOffset * 8 * PI).toFloat()).coerceIn(0f, 1f)
                    val emberPulse = 0.3f + animState.pulse * 0.7f * emberPhase
                    drawCircle(
                        color = layerColor.copy(alpha = layerColor.alpha * brightness * emberPulse),
                        radius = sz,
                        center = Offset(ex, ey)
                    )
                    // Draws a halo at twice the radius with 15% of the ember's alpha.
                    drawCircle(
                        color = layerColor.copy(alpha = layerColor.alpha * brightness * emberPulse * 0.15f),
                        radius = sz * 2f,
                        center = Offset(ex, ey)
                    )
                }

                // === RISING SPARKS (8-15) — animated floating upward ===
                val numSparks = 8 + stableRng.next() % 8
                for (s in 0 until numSparks) {
                    // One raw draw sets both the spark's start height and its size, so a spark's
                    // rise phase is tied to its size.
                    val sparkSeed = stableRng.next()
                    val sx = x + (stableRng.next() % 50 - 25)
                    // Spark rises over time
                    val sparkBase = animState.timeOffset * cellSize * 2f
                    val sparkOffset = sparkSeed.toFloat()
                    val riseY = (sparkBase + sparkOffset) % 255f
                    val sparkY = y - riseY
                    val sparkX = sx + sin(riseY * 0.05f + sparkOffset) * 12f // gentle drift sideways
                    // For non-negative seeds, (seed % 3)·0.7 gives sizes of 1.5, 2.2 or 2.9 before
                    // scaling.
                    val sparkSize = (1.5f + sparkSeed % 3 * 0.7f) * emberScale
                    val sparkAlpha = (1f - riseY / 255f).coerceIn(0f, 1f)
                    // Trail
                    for (t in 0..3) {
                        // Four trail dots drop 6 px each below the spark. Their alphas are 1,
                        // 0.75, 0.5 and 0.25, and their radii are 1, 0.8, 0.6 and 0.4 times the
                        // spark's. The check skips the dots once the spark has faded to 0.
                        val trailAlpha = sparkAlpha * (1f - t * 0.25f)
                        val trailYOffset = t * 6f
                        val trailXJitter = sin((riseY - t * 4f) * 0.05f + sparkOffset) * 2f
                        if (trailAlpha > 0f)
                            drawCircle(
                                color = layerMed.copy(alpha = layerMed.alpha * trailAlpha),
                                radius = sparkSize * (1f - t.toFloat() * 0.2f),
                                center = Offset(sparkX - trailXJitter, sparkY + trailYOffset)
                            )
                    }
                }

                // === SMOKE PARTICLES (2-4) — animated with heat shimmer ===
                val smokeCount = 2 + stableRng.next() % 3
                for (sm in 0 until smokeCount) {
                    val smokeX = x + (stableRng.next() % 30 - 15)
                    val smokeBaseY = y - 30f * emberScale
                    val smokeHeight = 40f * emberScale
                    // The offset grows with time and wraps within smokeHeight, so each column
                    // climbs 40·scale and then jumps back.
                    val smokeOffset = animState.timeOffset * 40f * layer.driftMultiplier
                    val smokeDrift = animState.driftX * 10f * layer.driftMultiplier
                    for (smokeSeg in 0..3) {
                        val segProgress = smokeSeg.toFloat() / 4f
                        val segAlpha = 0.12f - segProgress * 0.03f
                        // Radii are 8, 13.2, 19.6 and 27.2 times scale, a growing base times 1 +
                        // 0.8·progress. Alpha falls from 0.12 by 0.0075 per segment.
                        val segRadius = (8f + smokeSeg * 3f) * emberScale * (1f + segProgress * 0.8f)
                        // Each of the four segments sits a quarter of smokeHeight higher than the
                        // last, on top of the shared wrapped offset.
                        val segYOffset = (smokeBaseY - (smokeHeight * segProgress + smokeOffset % smokeHeight))
                        // This draw runs inside the segment loop, four times per smoke particle,
                        // so it is part of the fixed sequence too.
                        val segXShift = smokeDrift * segProgress + smokeX + (stableRng.next() % 6 - 3)
                        drawCircle(
                            color = layerMed.copy(alpha = layerMed.alpha * segAlpha.coerceAtLeast(0.03f)),
                            radius = segRadius,
                            center = Offset(segXShift, segYOffset)
                        )
                    }
                }
            }
        }
    }

    /** Draws an organic flame layer at [base] dancing scale based on time. */
    private fun DrawScope.drawFlameLayer(
        base: Offset,
        width: Float,
        height: Float,
        color: Color,
        animState: PatternAnimationState,
        seed: Int
    ) {
        // Builds a closed teardrop. One cubic climbs from the left base corner to a tip 0.05·width
        // right of centre at full height, and a second cubic returns to the right base corner.
        // close() seals the bottom edge.
        val path = Path()
        // Base of flame
        path.moveTo(base.x - width * 0.5f, base.y)
        // Left side with organic wave
        val wiggle1A = sin((animState.timeOffset * 6 * PI + seed).toFloat()) * width * 0.15f
        // The four control-point offsets use different time frequencies, 6π, 8π, 7π and 5π, which
        // is 2.5 to 4 periods per loop. They use seed multiples 1 to 4, so the two sides wobble
        // out of step. Amplitudes are 10–15% of the width.
        val wiggle1B = sin((animState.timeOffset * 8 * PI + seed * 2).toFloat()) * width * 0.1f
        path.cubicTo(
            base.x - width * 0.55f + wiggle1A, base.y - height * 0.35f,
            base.x - width * 0.3f + wiggle1B, base.y - height * 0.7f,
            base.x + width * 0.05f, base.y - height
        )
        // Right side with organic wave
        val wiggle2B = sin((animState.timeOffset * 7 * PI + seed * 3).toFloat()) * width * 0.12f
        val wiggle2A = sin((animState.timeOffset * 5 * PI + seed * 4).toFloat()) * width * 0.15f
        // These control points mirror the left curve's heights of 0.7 and 0.35, so the shape stays
        // roughly symmetric apart from the wiggles.
        path.cubicTo(
            base.x + width * 0.3f + wiggle2B, base.y - height * 0.7f,
            base.x + width * 0.55f + wiggle2A, base.y - height * 0.35f,
            base.x + width * 0.5f, base.y
        )
        path.close()
        drawPath(path, color)
    }
}
