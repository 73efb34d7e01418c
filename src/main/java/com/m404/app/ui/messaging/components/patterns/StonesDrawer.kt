/*
 * Paints an animated beach scene onto a DrawScope: a sand texture, horizontal wave bands with foam
 * and tide stains, and then, for each entry of DEPTH_LAYERS, a field of pebbles with occasional
 * shells, starfish, urchins, seaweed, driftwood, footprints and foam. The draw extension is the
 * only entry point, and every other method is a private helper it calls with the layer's faded
 * colours and the shared animation state. Randomness comes from pseudoRandom generators created
 * inside each call, so no state lives between frames. A pebble's generator is passed down into the
 * helpers, which makes the order and number of next() calls significant.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no fields, so one shared instance can serve any number of canvases; everything it draws is
 * rebuilt from its arguments on every call.
 */
object StonesDrawer : PatternDrawer {

    /**
     * Paints back to front: sand, then waves, then the depth layers in list order, so later layers
     * cover earlier ones. Within one pebble the rng is read in a fixed sequence (size, shape,
     * wetness, shadow path, pebble path, scratches, then each optional extra), so adding or
     * removing a next() call anywhere changes the values every later pebble and extra receives.
     */
    override fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState,
    ) {
        // The width and height are read once and reused for every pass so that all passes cover
        // the same area.
        val w = size.width
        val h = size.height

        // Sand micro-texture covering entire beach
        drawSandTexture(
            w,
            h,
            colorLight,
            colorMed,
            color,
        )

        // Wave bands at multiple layers
        drawWaveBands(w, h, 150f, color, colorMed, colorLight, animState)

        // Depth layer rendering
        DEPTH_LAYERS.forEachIndexed { layerIdx, layer ->
            val layerColor = color.copy(alpha = color.alpha * layer.alphaMultiplier)
            // Each layer scales only the alpha of the three colours, so a layer with a smaller
            // alphaMultiplier renders the same shapes more faintly.
            val layerColorMed = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier)
            val layerColorLight = colorLight.copy(alpha = colorLight.alpha * layer.alphaMultiplier)
            // The seeds depend on the layer index: layer 0 uses 55 for both positions and details,
            // while layer 1 uses 69 for positions and 92 for details. Spacing is 150 px with 0.4
            // jitter, the same 150 used for the wave step.
            val positions = generateJitteredPositions(w, h, 150f, 0.4f, pseudoRandom(layerIdx * 14 + 55))
            val rng = pseudoRandom(layerIdx * 37 + 55)

            // driftMultiplier shifts both axes, so layers with different multipliers slide by
            // different amounts and give a parallax effect.
            val depthParallaxX = layer.driftMultiplier

            positions.forEach { (bx, by) ->
                val x = bx + animState.driftX * 3f * depthParallaxX
                val y = by + animState.driftY * 2f * depthParallaxX

                // Pebble base size
                val baseSize = if (rng.next() % 8 == 0) {
                    35f + (rng.next() % 20)
                } else {
                    18f + (rng.next() % 22)
                }
                val sz = baseSize * layer.scale
                // shape feeds buildPebblePath as its variant, where variant % 3 picks 7, 8 or 9
                // outline points, so shapes 0 and 3 both use 7 points.
                val shape = rng.next() % 4
                // Wet pebbles get a stronger base fill and a brighter sheen in drawOrganicPebble.
                val isWet = rng.next() % 3 == 0

                // Wet pebble shadow underneath
                drawPebbleShadow(
                    Offset(x + 3f, y + 3f),
                    sz,
                    layerColorMed,
                    shape,
                    rng,
                )

                // Draw organic pebble shape
                drawOrganicPebble(
                    Offset(x, y),
                    sz,
                    layerColor,
                    layerColorMed,
                    layerColorLight,
                    shape,
                    isWet,
                    rng,
                    animState,
                )

                // Shell cluster (25% chance)
                if (rng.next() % 4 == 0) {
                    // The shell lands within about 12 px horizontally and 10 px vertically of the
                    // pebble centre; its size is also scaled by the layer.
                    val shellX = x + (rng.next() % 25 - 12)
                    val shellY = y + (rng.next() % 20 - 10)
                    val shellType = rng.next() % 5
                    val shellSz = (12f + (rng.next() % 10)) * layer.scale
                    when (shellType) {
                        0 -> drawSpiralShell(Offset(shellX, shellY), shellSz, layerColorMed, layerColorLight)
                        1 -> drawFanShell(Offset(shellX, shellY), shellSz, layerColor, layerColorLight)
                        2 -> drawBivalve(Offset(shellX, shellY), shellSz, layerColorMed, layerColorLight)
                        3 -> drawConeShell(Offset(shellX, shellY), shellSz, layerColor, layerColorMed)
                        else -> drawLimpet(Offset(shellX, shellY), shellSz, layerColorMed, layerColorLight)
                    }
                }

                // Starfish (rare, ~4% chance)
                if (rng.next() % 25 == 0) {
                    // The starfish sits at a fixed 20/15 px offset from the pebble centre, so no
                    // rng value is consumed for its position.
                    val starfishX = x + 20f
                    val starfishY = y + 15f
                    drawStarfish(
                        Offset(starfishX, starfishY),
                        20f * layer.scale,
                        layerColor,
                        layerColorLight,
                    )
                }

                // Sea urchin (rare, ~3% chance)
                if (rng.next() % 33 == 0) {
                    // The urchin's spine count comes from its x position, not from the rng, so it
                    // does not shift the random sequence.
                    drawSeaUrchin(
                        Offset(x - 15f, y + 10f),
                        12f * layer.scale,
                        layerColorMed,
                        layerColorLight,
                    )
                }

                // Seaweed strands (~8% chance)
                if (rng.next() % 12 == 0) {
                    // The strand's base is sz below the pebble centre, and drawSeaweed grows it
                    // upward from there.
                    val strandX = x + (rng.next() % 20 - 10)
                    val strandY = y + sz
                    val length = (25f + (rng.next() % 25)) * layer.scale
                    drawSeaweed(
                        Offset(strandX, strandY),
                        length,
                        layerColorMed,
                        animState,
                    )
                }

                // Driftwood fragment (5% chance)
                if (rng.next() % 20 == 0) {
                    val woodX = x + 15f
                    val woodY = y + 10f
                    val length = (30f + (rng.next() % 30)) * layer.scale
                    drawDriftwood(
                        Offset(woodX, woodY),
                        length,
                        layerColorMed,
                        layerColorLight,
                        rng,
                    )
                }

                // Animal footprints in sand (2% chance)
                if (rng.next() % 50 == 0) {
                    // Footprints consume no rng values and are placed 20 px above the pebble
                    // centre.
                    val footX = x
                    val footY = y - 20f
                    drawFootprints(Offset(footX, footY), layerColorLight)
                }

                // Foam cluster (20% chance)
                if (rng.next() % 5 == 0) {
                    // The foam is centred half a pebble size below the pebble and jittered up to
                    // 10 px sideways.
                    val foamX = x + (rng.next() % 20 - 10)
                    val foamY = y + sz * 0.5f
                    drawFoamCluster(Offset(foamX, foamY), layerColorLight, animState, rng)
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    //  MICRO-TEXTURE: Sand detail across the entire beach
    // ═══════════════════════════════════════════════════════
    private fun DrawScope.drawSandTexture(
        w: Float,
        h: Float,
        colorLight: Color,
        colorMed: Color,
        color: Color,
    ) {
        // The fixed seed keeps this texture independent of the pebble rngs.
        val rng = pseudoRandom(550)

        // Fine sand grains scattered across the beach
        for (i in 0 until 100) {
            // coerceAtLeast(1) keeps the modulus from being zero on a canvas narrower than 1 px,
            // which would otherwise throw ArithmeticException in integer remainder.
            val gx = rng.next() % w.toInt().coerceAtLeast(1)
            val gy = rng.next() % h.toInt().coerceAtLeast(1)
            // The variant picks one of the three colours at 6 %, 5 % or 3 % of its alpha, and
            // radius adds 0 to 1 px in half steps for non-negative rng values.
            val variant = rng.next() % 3
            drawCircle(
                when (variant) {
                    0 -> colorLight.copy(alpha = colorLight.alpha * 0.06f)
                    1 -> colorMed.copy(alpha = colorMed.alpha * 0.05f)
                    else -> color.copy(alpha = color.alpha * 0.03f)
                },
                radius = 1f + (rng.next() % 3) * 0.5f,
                center = Offset(gx.toFloat(), gy.toFloat()),
            )
        }

        // Wind-blown sand ripples (horizontal streaks)
        for (i in 0 until 6) {
            // The six streaks are spread at h/7 intervals, starting 30 px down plus jitter. For h
            // = 700 and i = 2, baseY is 230 plus up to 14.
            val baseY = h / 7f * i + 30f + (rng.next() % 15)
            val streakLen = 60f + (rng.next() % 60)
            val startX = rng.next() % w.toInt().coerceAtLeast(1)
            val ripplePath = Path()
            ripplePath.moveTo(startX.toFloat(), baseY)
            var rx = startX.toFloat()
            // Points are placed every 5 px and stop at the streak length or the right edge,
            // whichever comes first. The sine adds a ±2 px ripple whose phase shifts with i.
            while (rx < startX + streakLen && rx < w) {
                val ry = baseY + sin(rx * 0.08f + i) * 2f
                ripplePath.lineTo(rx, ry)
                rx += 5f
            }
            drawPath(
                ripplePath,
                colorLight.copy(alpha = colorLight.alpha * 0.06f),
                style = Stroke(width = 0.4f),
            )
        }
    }

    // ═══════════════════════════════════════════════════════
    //  WAVE BANDS: Multi-layer animated waves
    // ═══════════════════════════════════════════════════════
    private fun DrawScope.drawWaveBands(
        w: Float,
        h: Float,
        stepPx: Float,
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState,
    ) {
        // The first band sits at 2.5 steps (375 px for a step of 150), and later bands follow at
        // the same spacing until y reaches h. For h = 1000 that gives bands at 375 and 750 only.
        var y = stepPx * 2.5f
        val waveFrequency = 0.01f
        // waveOffset is added inside sin, so it acts as a phase in radians that grows with both
        // time and canvas width. For w = 400 and timeOffset = 0.5 it adds 50 radians.
        val waveOffset = animState.timeOffset * w * 0.25f  // Drift waves over time

        while (y < h) {
            // 3 wave layers per band, each slightly offset
            for (band in 0 until 3) {
                val baseY = y + band * 8f
                // This value is used as the stroke width: 2.0, 1.4 and 0.8 for bands 0, 1 and 2.
                // The 0.5 floor never takes effect with only three bands.
                val alpha = (2.0f - band * 0.6f).coerceAtLeast(0.5f)
                // The three lines sit 8 px apart with amplitudes of 8, 12 and 16 px, and band * 20
                // radians de-phases them from one another.
                val amp = 8f + band * 4f  // Increasing amplitude for deeper layers

                val bandPath = Path()
                // Sampling starts 10 px before the left edge and runs 10 px past the right edge at
                // 4 px steps, so the stroke reaches beyond both sides.
                var x = -10f
                bandPath.moveTo(x, baseY)
                while (x <= w + 10f) {
                    val wy = baseY + amp * sin(x * waveFrequency + waveOffset + band * 20f)
                    bandPath.lineTo(x, wy)
                    x += 4f
                }

                drawPath(
                    bandPath,
                    when (band) {
                        0 -> color.copy(alpha = color.alpha * 0.4f)
                        1 -> colorMed.copy(alpha = colorMed.alpha * 0.3f)
                        else -> colorLight.copy(alpha = colorLight.alpha * 0.25f)
                    },
                    style = Stroke(width = alpha),
                )
            }

            // Sea foam / whitecaps on wave crests
            val foamRng = pseudoRandom((y * 10).toInt())
            // pulse raises the foam opacity. A pulse of 0 gives 0.3 and a pulse of 1 gives 0.7,
            // which is then halved on each dot.
            val foamIntensity = 0.3f + animState.pulse * 0.4f
            // The foam rng is seeded from y * 10 (3750 for a band at 375), so each band gets its
            // own foam layout.
            var fx = (foamRng.next() % 30).toFloat()
            while (fx < w) {
                // About one crest position in three gets dots. The crest y follows the band-0 sine
                // without its band offset.
                if (foamRng.next() % 3 == 0) {
                    val wy = y + sin(fx * waveFrequency + waveOffset) * 8f
                    // Foam dots along the crest
                    val foamCount = 6 + (foamRng.next() % 7)
                    for (fi in 0 until foamCount) {
                        val dotX = fx + (foamRng.next() % 12 - 6)
                        val dotY = wy + (foamRng.next() % 6 - 3)
                        drawCircle(
                            colorLight.copy(alpha = colorLight.alpha * foamIntensity * 0.5f),
                            radius = 1.5f + (foamRng.next() % 2),
                            center = Offset(dotX, dotY),
                        )
                    }
                }
                // fx always advances by at least 25 px, so the loop ends for any finite width.
                fx += 25f + (foamRng.next() % 15)
            }

            // Tide line / stain mark
            drawRect(
                colorMed.copy(alpha = colorMed.alpha * 0.04f),
                Offset(0f, y - 15f),
                Size(w, 30f),
            )

            // The tide rectangle drawn above is 30 px tall and centred on y, spanning the full
            // width.
            y += stepPx * 2.5f
        }
    }

    // ═══════════════════════════════════════════════════════
    //  ORGANIC PEBBLE: Irregular smooth shape with wet sheen
    // ═══════════════════════════════════════════════════════
    private fun DrawScope.drawPebbleShadow(
        center: Offset,
        sz: Float,
        colorMed: Color,
        variant: Int,
        rng: SimpleRng,
    ) {
        // The shadow outline is rebuilt with the same rng after it has advanced, so it is a
        // slightly different shape from the pebble drawn over it. It is also 5 % larger and offset
        // 3 px down and right by the caller.
        val shadowSz = sz * 1.05f
        val path = buildPebblePath(center, shadowSz, variant, rng)
        drawPath(
            path,
            colorMed.copy(alpha = colorMed.alpha * 0.15f),
        )
    }

    private fun DrawScope.drawOrganicPebble(
        center: Offset,
        sz: Float,
        color: Color,
        colorMed: Color,
        colorLight: Color,
        variant: Int,
        isWet: Boolean,
        rng: SimpleRng,
        animState: PatternAnimationState,
    ) {
        // This call must come after drawPebbleShadow so that the pebble paints over its shadow.
        val path = buildPebblePath(center, sz, variant, rng)

        // Base fill
        drawPath(
            path,
            if (isWet) color.copy(alpha = color.alpha * 1.2f) else color,
        )

        // Subsurface scratch marks (2-4 thin lines across the pebble)
        val scratchCount = 2 + (rng.next() % 3)
        for (si in 0 until scratchCount) {
            // Angles are whole degrees in 0..179 for non-negative rng values. That covers every
            // direction once, because each scratch runs through the centre to the opposite side.
            val angle = toRadians((rng.next() % 180).toFloat())
            val cosA = cos(angle)
            val sinA = sin(angle)
            // The endpoints lie on an ellipse of 0.7·sz by 0.5·sz around the centre, matching the
            // flattened pebble outline.
            val sx1 = center.x + cosA * sz * 0.7f
            val sy1 = center.y + sinA * sz * 0.5f
            val sx2 = center.x - cosA * sz * 0.7f
            val sy2 = center.y - sinA * sz * 0.5f
            // Slight curve to the scratch
            val mx = (sx1 + sx2) / 2 + (rng.next() % 6 - 3)
            val my = (sy1 + sy2) / 2 + (rng.next() % 6 - 3)
            val scratchPath = Path()
            scratchPath.moveTo(sx1, sy1)
            scratchPath.quadraticTo(mx, my, sx2, sy2)
            drawPath(
                scratchPath,
                colorLight.copy(alpha = colorLight.alpha * 0.2f),
                style = Stroke(width = 0.4f),
            )
        }

        // Wet sheen - specular highlight that varies with the pulse
        val sheenAlpha = (if (isWet) 0.25f else 0.15f) + animState.pulse * 0.15f
        // The highlight oval is 0.4·sz wide and sits up and left of centre.
        drawOval(
            colorLight.copy(alpha = colorLight.alpha * sheenAlpha),
            Offset(center.x - sz * 0.25f, center.y - sz * 0.35f),
            Size(sz * 0.4f, sz * 0.25f),
        )
    }

    private fun buildPebblePath(
        center: Offset,
        sz: Float,
        variant: Int,
        rng: SimpleRng,
    ): Path {
        // Generate organic smooth pebble with bezier curves
        val points = (7 + (variant % 3))  // 7-9 control points
        val radius = sz
        val path = Path()

        // Each point sits at an even angle step around the centre, for example every 45° when
        // there are 8 points.
        for (i in 0 until points) {
            val angle = i * 360f / points
            val rad = toRadians(angle)
            // Each vertex radius is 0.7 to 0.99 of sz (if the rng value is non-negative), and y is
            // squashed to 70 %. The remainder is taken before dividing by 100f, because % and /
            // have equal precedence.
            val vr = radius * (0.7f + rng.next() % 30 / 100f)
            val px = center.x + cos(rad) * vr
            val py = center.y + sin(rad) * vr * 0.7f
            if (i == 0) {
                path.moveTo(px, py)
            } else {
                // Single quadratic curve for smooth irregular shape
                val midRad = (toRadians((i - 1) * 360f / points) + rad) / 2
                val midRadius = radius * (0.8f + rng.next() % 20 / 100f)
                val cpx = center.x + cos(midRad) * midRadius
                val cpy = center.y + sin(midRad) * midRadius * 0.7f
                path.quadraticTo(cpx, cpy, px, py)
            }
        }
        // No curve is added from the last vertex back to the first, so close() joins them with a
        // straight segment.
        path.close()
        return path
    }

    // ═══════════════════════════════════════════════════════
    //  SHELL VARIANTS
    // ═══════════════════════════════════════════════════════

    private fun DrawScope.drawSpiralShell(
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color,
    ) {
        // Simplified Archimedean spiral snail shell over three full turns
        val spiralPath = Path()
        spiralPath.moveTo(center.x + 2f, center.y)
        // 6π radians makes three full turns.
        val maxAngle = 6 * Math.PI
        var t = 0f
        while (t < maxAngle) {
            // t is incremented before use, so the first point is at t = 0.3, giving about 63
            // segments. The final step can pass 6π slightly, which makes the outer radius a little
            // above sz + 2.
            t += 0.3f
            // The radius grows linearly from 2 px at the centre to about sz + 2 at the last turn.
            val r = t * sz / maxAngle.toFloat() + 2f
            spiralPath.lineTo(center.x + cos(t) * r, center.y + sin(t) * r)
        }
        drawPath(spiralPath, color, style = Stroke(width = 1f))

        // Whorl lines across spiral
        for (i in 0 until 5) {
            // Five lines at 72° intervals cross the spiral out to radius sz.
            val angle = toRadians(i * 72f)
            drawLine(
                colorLight.copy(alpha = colorLight.alpha * 0.3f),
                center,
                Offset(center.x + cos(angle) * sz, center.y + sin(angle) * sz),
                strokeWidth = 0.4f,
            )
        }
    }

    private fun DrawScope.drawFanShell(
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color,
    ) {
        // Scallop / fan shell with radial ribs
        val fanPath = Path()
        // The hinge point sits 0.3·sz below the centre, and the two cubics trace the left and
        // right lobes up to 0.9·sz above the centre and back.
        fanPath.moveTo(center.x, center.y + sz * 0.3f)
        fanPath.cubicTo(
            center.x - sz, center.y - sz * 0.2f,
            center.x - sz * 0.8f, center.y - sz,
            center.x, center.y - sz * 0.9f,
        )
        fanPath.cubicTo(
            center.x + sz * 0.8f, center.y - sz,
            center.x + sz, center.y - sz * 0.2f,
            center.x, center.y + sz * 0.3f,
        )
        fanPath.close()
        drawPath(fanPath, color)

        // Radial ribs
        val ribCount = 8
        val startAngle = -80f
        val spreadAngle = 20f
        // The ribs fan out from the hinge at -80°, -60°, …, +60° (eight 20° steps). In screen
        // coordinates, negative angles point upward.
        for (i in 0 until ribCount) {
            val angle = toRadians(startAngle + i * spreadAngle)
            val rOuter = sz * 0.85f
            drawLine(
                colorLight,
                Offset(center.x, center.y + sz * 0.3f),
                Offset(
                    center.x + cos(angle) * rOuter,
                    center.y + sz * 0.3f + sin(angle) * rOuter,
                ),
                strokeWidth = 0.6f,
            )
        }

        // Radial dots
        for (i in 0 until ribCount) {
            // The dots repeat the rib angles and radius, so each one caps the outer end of a rib.
            val angle = toRadians(startAngle + i * spreadAngle)
            val rOuter = sz * 0.85f
            drawCircle(
                colorLight.copy(alpha = colorLight.alpha * 0.4f),
                sz * 0.05f,
                Offset(
                    center.x + cos(angle) * rOuter,
                    center.y + sz * 0.3f + sin(angle) * rOuter,
                ),
            )
        }
    }

    private fun DrawScope.drawBivalve(
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color,
    ) {
        // Two-halved shell (clam / cockle)
        drawOval(
            color,
            Offset(center.x - sz * 0.35f, center.y - sz * 0.6f),
            Size(sz * 0.7f, sz * 1.2f),
        )
        // Divider line
        drawLine(
            colorLight,
            Offset(center.x - sz * 0.3f, center.y),
            Offset(center.x + sz * 0.3f, center.y),
            strokeWidth = 0.8f,
        )
        // Growth rings
        for (i in 1..3) {
            // The rings have radii of 0.2, 0.4 and 0.6·sz. Each is a downward arc below the
            // divider, spanning 0.8·r on either side.
            val r = sz * 0.2f * i
            val path = Path()
            path.moveTo(center.x - r * 0.8f, center.y + r * 0.3f)
            path.quadraticTo(
                center.x, center.y + r,
                center.x + r * 0.8f, center.y + r * 0.3f,
            )
            drawPath(
                path,
                colorLight.copy(alpha = colorLight.alpha * 0.3f),
                style = Stroke(width = 0.5f),
            )
        }
    }

    private fun DrawScope.drawConeShell(
        center: Offset,
        sz: Float,
        color: Color,
        colorMed: Color,
    ) {
        // Cone-shaped whelk / tower shell
        val conePath = Path()
        // The apex is 0.8·sz above the centre, and the curves bulge 0.5·sz out before closing at a
        // base about 0.6 to 0.7·sz below it.
        val h = sz * 0.8f
        conePath.moveTo(center.x, center.y - h)
        conePath.quadraticTo(
            center.x + sz * 0.5f, center.y,
            center.x + sz * 0.35f, center.y + sz * 0.6f,
        )
        conePath.quadraticTo(
            center.x, center.y + sz * 0.7f,
            center.x - sz * 0.35f, center.y + sz * 0.6f,
        )
        conePath.quadraticTo(
            center.x - sz * 0.5f, center.y,
            center.x, center.y - h,
        )
        conePath.close()
        drawPath(conePath, color)

        // Horizontal spirals / ribs
        for (i in 0 until 5) {
            // The five chevrons are spaced 0.25·sz apart from 0.5·sz above to 0.5·sz below the
            // centre, widening from 0.1·sz to 0.34·sz half-width.
            val y = center.y - sz * 0.5f + i * sz * 0.25f
            val halfW = sz * (0.1f + i * 0.06f)
            val spiralLine = Path()
            spiralLine.moveTo(center.x - halfW, y + sz * 0.05f)
            spiralLine.lineTo(center.x, y - sz * 0.05f)
            spiralLine.lineTo(center.x + halfW, y + sz * 0.05f)
            drawPath(
                spiralLine,
                colorMed.copy(alpha = colorMed.alpha * 0.4f),
                style = Stroke(width = 0.6f),
            )
        }
    }

    private fun DrawScope.drawLimpet(
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color,
    ) {
        // Limpet - low conical shell
        val halfW = sz * 0.5f
        val halfH = sz * 0.35f
        drawOval(
            color,
            Offset(center.x - halfW, center.y - halfH),
            Size(sz, sz * 0.7f),
        )
        // Concentric lines
        for (i in 1..3) {
            // The rings have radii of 0.12, 0.24 and 0.36·sz, and their alpha falls from 0.32 to
            // 0.24 to 0.16 as they get larger.
            val r = sz * 0.12f * i
            drawCircle(
                colorLight.copy(alpha = colorLight.alpha * (0.4f - i * 0.08f)),
                r,
                center,
                style = Stroke(width = 0.5f),
            )
        }
        // Apex dot
        drawCircle(colorLight, 1.5f, center)
    }

    // ═══════════════════════════════════════════════════════
    //  ANIMAL DETAILS
    // ═══════════════════════════════════════════════════════

    private fun DrawScope.drawStarfish(
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color,
    ) {
        for (i in 0 until 5) {
            // Subtracting 90° points the first arm straight up. The five arms sit at -90°, -18°,
            // 54°, 126° and 198°.
            val angle = toRadians(i * 72f - 90f)
            val tipX = center.x + cos(angle) * sz
            val tipY = center.y + sin(angle) * sz
            val spread = 0.2f * sz // Wider arm base

            val path = Path()
            // The arm base is 0.2·sz either side of the centre, perpendicular to the arm. The two
            // quadratics bow outward by half that width on the way to the tip and back.
            val perpAngle = angle + (Math.PI / 2).toFloat()
            path.moveTo(
                center.x + cos(perpAngle) * spread,
                center.y + sin(perpAngle) * spread,
            )
            path.quadraticTo(
                (center.x + tipX) / 2 + cos(perpAngle) * spread * 0.5f,
                (center.y + tipY) / 2 + sin(perpAngle) * spread * 0.5f,
                tipX,
                tipY,
            )
            path.quadraticTo(
                (center.x + tipX) / 2 - cos(perpAngle) * spread * 0.5f,
                (center.y + tipY) / 2 - sin(perpAngle) * spread * 0.5f,
                center.x - cos(perpAngle) * spread,
                center.y - sin(perpAngle) * spread,
            )
            path.close()

            drawPath(path, color)

            // Starfish detail bumps along arm
            for (j in 1..6) {
                // The six bumps sit at 1/7 to 6/7 of the way from the centre to the tip, leaving
                // both ends clear.
                val t = j / 7f
                drawCircle(
                    colorLight,
                    1f,
                    Offset(
                        center.x + (tipX - center.x) * t,
                        center.y + (tipY - center.y) * t,
                    ),
                )
            }
        }
        // Center disk
        drawCircle(color, sz * 0.15f, center)
    }

    private fun DrawScope.drawSeaUrchin(
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color,
    ) {
        // Urchin body
        drawCircle(color, sz, center)

        // Spine ring
        val spineCount = 16 + ((center.x * 3).toInt() % 5)
        for (i in 0 until spineCount) {
            val angle = toRadians(i * 360f / spineCount)
            // Spine tips cycle through 1.7, 1.85 and 2.0 times the body radius, so every third
            // spine is longest.
            val spineOuter = sz + sz * (0.7f + (i % 3) * 0.15f)
            drawLine(
                colorLight,
                center,
                Offset(center.x + cos(angle) * spineOuter, center.y + sin(angle) * spineOuter),
                strokeWidth = 0.6f,
            )
        }

        // Short radial lines on the body
        for (i in 0 until 5) {
            val angle = toRadians(i * 72f)
            drawLine(
                color.copy(alpha = color.alpha * 0.5f),
                center,
                Offset(center.x + cos(angle) * sz * 0.7f, center.y + sin(angle) * sz * 0.7f),
                strokeWidth = 0.5f,
            )
        }
    }

    // ═══════════════════════════════════════════════════════
    //  SEAWEED: Waving strands
    // ═══════════════════════════════════════════════════════
    private fun DrawScope.drawSeaweed(
        start: Offset,
        length: Float,
        color: Color,
        animState: PatternAnimationState,
    ) {
        val segments = 6
        // The strand grows upward, since cy decreases by segH each segment. A length of 30 gives 5
        // px segments.
        val segH = length / segments
        val path = Path()
        path.moveTo(start.x, start.y)

        var cy = start.y
        // Sway phased by time and height
        for (i in 0 until segments) {
            cy -= segH
            // timeOffset * 4π means a change of 0.5 in timeOffset completes one full sway. The 0.1
            // * cy term shifts the phase by height, so the strand bends instead of sliding
            // sideways as a whole.
            val wave = sin((animState.timeOffset * 4 * Math.PI + 0.1f * cy).toFloat()) * 8f

            // Leaf blade width varies
            val leafWidth = 3f + (i % 2) * 2f
            // Each segment adds a point to the right of the sway line and one to the left of it, 3
            // or 5 px out alternately, which gives the zigzag blade edges.
            path.lineTo(start.x + wave + leafWidth, cy)
            path.lineTo(start.x + wave - leafWidth, cy - segH * 0.3f)
        }

        drawPath(path, color, style = Stroke(width = 1.2f))
    }

    // ═══════════════════════════════════════════════════════
    //  DRIFTWOOD: Fragment with visible grain
    // ═══════════════════════════════════════════════════════
    private fun DrawScope.drawDriftwood(
        center: Offset,
        length: Float,
        color: Color,
        colorLight: Color,
        rng: SimpleRng,
    ) {
        // The tilt is -15° to +14° for non-negative rng values.
        val angle = toRadians((rng.next() % 30 - 15).toFloat())
        val halfLen = length / 2
        val start = Offset(
            center.x - cos(angle) * halfLen,
            center.y - sin(angle) * halfLen,
        )
        val end = Offset(
            center.x + cos(angle) * halfLen,
            center.y + sin(angle) * halfLen,
        )
        // The piece is 5 to 8 px thick. The four corners below offset the two ends by half that
        // thickness along the perpendicular.
        val width = 5f + (rng.next() % 4)

        // Main piece
        val path = Path()
        val perpAngle = angle + (Math.PI / 2).toFloat()
        path.moveTo(
            start.x + cos(perpAngle) * width / 2,
            start.y + sin(perpAngle) * width / 2,
        )
        path.lineTo(
            end.x + cos(perpAngle) * width / 2,
            end.y + sin(perpAngle) * width / 2,
        )
        path.lineTo(
            end.x - cos(perpAngle) * width / 2,
            end.y - sin(perpAngle) * width / 2,
        )
        path.lineTo(
            start.x - cos(perpAngle) * width / 2,
            start.y - sin(perpAngle) * width / 2,
        )
        path.close()
        drawPath(path, color)

        // Grain lines
        for (gi in 1..3) {
            val gt = gi / 4f
            // gt = 0.25, 0.5 and 0.75 give offsets of -0.15, 0 and +0.15 times the width, so the
            // three grain lines run parallel through the middle of the piece.
            val offset = (gt - 0.5f) * width * 0.6f
            drawLine(
                colorLight.copy(alpha = colorLight.alpha * 0.3f),
                Offset(
                    start.x + cos(perpAngle) * offset,
                    start.y + sin(perpAngle) * offset,
                ),
                Offset(
                    end.x + cos(perpAngle) * offset,
                    end.y + sin(perpAngle) * offset,
                ),
                strokeWidth = 0.5f,
            )
        }

        // Knot hole
        val knotT = 0.3f + rng.next() % 40 / 100f
        val knotX = start.x + (end.x - start.x) * knotT
        val knotY = start.y + (end.y - start.y) * knotT
        drawCircle(
            colorLight.copy(alpha = colorLight.alpha * 0.4f),
            3f,
            Offset(knotX, knotY),
        )
    }

    // ═══════════════════════════════════════════════════════
    //  FOOTPRINTS: Animal tracks in sand
    // ═══════════════════════════════════════════════════════
    private fun DrawScope.drawFootprints(center: Offset, colorLight: Color) {
        val dotCount = 5
        val spacing = 1.8f
        // Two prints are drawn, the second offset 15 px right and 5 px down.
        for (fi in 0 until 2) {
            val fx = center.x + fi * 15f
            val fy = center.y + fi * 5f
            // Oval impression
            drawOval(
                colorLight.copy(alpha = colorLight.alpha * 0.12f),
                Offset(fx - 4f, fy - 3f),
                Size(8f, 5f),
            )
            // Toe marks
            for (di in 0 until dotCount) {
                // Five toe dots run from fx - 3 to fx + 4.2 in 1.8 px steps, 4 px above the print
                // centre.
                val dx = fx - 3f + di * spacing
                drawCircle(
                    colorLight.copy(alpha = colorLight.alpha * 0.1f),
                    1f,
                    Offset(dx, fy - 4f),
                )
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    //  FOAM: Bubble cluster
    // ═══════════════════════════════════════════════════════
    private fun DrawScope.drawFoamCluster(
        center: Offset,
        colorLight: Color,
        animState: PatternAnimationState,
        rng: SimpleRng,
    ) {
        // This alpha rises from 0.1 at pulse 0 to 0.25 at pulse 1, so the foam brightens in step
        // with the pebble sheen.
        val foamAlpha = 0.1f + animState.pulse * 0.15f
        // Ten to fifteen bubbles are drawn, each within 8 px of the centre with a radius of 2 to 4
        // px, as outlined rings.
        val count = 10 + (rng.next() % 6)
        for (fi in 0 until count) {
            val fx = center.x + (rng.next() % 16 - 8)
            val fy = center.y + (rng.next() % 16 - 8)
            val fr = 2f + (rng.next() % 3)
            drawCircle(
                colorLight.copy(alpha = colorLight.alpha * foamAlpha),
                fr,
                Offset(fx, fy),
                style = Stroke(width = 0.5f),
            )
        }
    }
}
