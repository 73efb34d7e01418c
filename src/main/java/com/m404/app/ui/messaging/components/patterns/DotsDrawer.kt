/*
 * Paints a starfield-like backdrop onto a DrawScope in four passes: faint background dust,
 * per-layer dot clusters with varied ornaments, curved streams between some nearby dots, then open
 * constellation polylines and filled triangles. Every choice comes from pseudoRandom generators
 * with constant seeds, read in a fixed order, while the animation state only shifts, pulses or
 * rotates what is drawn. Dot positions collected in the cluster pass feed the later line and
 * triangle passes, so that pass must run first. The private helpers draw the larger ornaments and
 * take the DrawScope explicitly.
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
import kotlin.math.sqrt

object DotsDrawer : PatternDrawer {
    override fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState
    ) {
        // Background dust with depth
        val dustRng = pseudoRandom(2000)
        // Gives 60 to 79 dust specks when next() is non-negative, for example a draw of 47 gives
        // 47 % 20 + 60 = 67.
        val dustCount = (dustRng.next() % 20) + 60
        for (i in 0 until dustCount) {
            // coerceAtLeast(1) keeps the modulo off zero when the canvas is narrower or shorter
            // than one pixel, which would otherwise throw ArithmeticException on the integer
            // remainder.
            val x = (dustRng.next() % size.width.toInt().coerceAtLeast(1)).toFloat()
            val y = (dustRng.next() % size.height.toInt().coerceAtLeast(1)).toFloat()
            // Speck radius steps from 0.8 to 1.5 in tenths, and opacity below from 0.03 to 0.05,
            // so the dust stays barely visible under the clusters.
            val s = (dustRng.next() % 8) * 0.1f + 0.8f
            val opacity = (dustRng.next() % 3) * 0.01f + 0.03f
            drawCircle(colorLight.copy(alpha = colorLight.alpha * opacity), s, Offset(x, y))
        }

        // Multi-depth dot clusters
        data class DotInfo(val x: Float, val y: Float, val dotSize: Float, val layer: Int)
        // Collects every cluster dot in layer order so the connection passes below can look a few
        // entries ahead for neighbours in the same layer.
        val dots = mutableListOf<DotInfo>()

        DEPTH_LAYERS.forEachIndexed { layerIdx, layer ->
            val layerAlpha = layer.alphaMultiplier
            val layerColor = color.copy(alpha = color.alpha * layerAlpha)
            val layerColorMed = colorMed.copy(alpha = colorMed.alpha * layerAlpha)
            val layerColorLight = colorLight.copy(alpha = colorLight.alpha * layerAlpha)

            /**
             * Positions and per-dot choices use separate seeds (200 + 11·i and 200 + 31·i), so
             * each layer gets its own layout and its own sequence of variants.
             */
            val positions = generateJitteredPositions(
                size.width, size.height,
                50f, 0.38f, pseudoRandom(200 + layerIdx * 11)
            )

            /**
             * Every rng.next() below is read in a fixed order per dot, so adding or removing a
             * draw changes the variant, size and ornament of every later dot in that layer.
             */
            val rng = pseudoRandom(200 + layerIdx * 31)
            val speedMul = layer.driftMultiplier

            positions.forEach { (x, y) ->
                val driftX = animState.driftX * 4f * speedMul
                // Drift scales with the layer's driftMultiplier, giving layers different apparent
                // speeds for the same animState offset.
                val driftY = animState.driftY * 3f * speedMul
                val dotX = x + driftX
                val dotY = y + driftY

                // Dot variety
                val variant = rng.next() % 15
                // This draw happens for every dot, and the when below tests it first, so a glow
                // centre overrides the variant's size band.
                val isGlowCenter = rng.next() % 8 == 0
                // Example: layer.scale 0.5 and a glow centre with next() % 3 == 1 gives (6 + 1) ·
                // 0.5 = 3.5; variants 0–1 get 4–5, 2–4 get 3–4, the rest 2–3 before scaling.
                val dotSize = when {
                    isGlowCenter -> (6 + (rng.next() % 3)).toFloat() * layer.scale
                    variant < 2 -> (4 + (rng.next() % 2)).toFloat() * layer.scale
                    variant < 5 -> (3 + (rng.next() % 2)).toFloat() * layer.scale
                    else -> (2 + (rng.next() % 2)).toFloat() * layer.scale
                }

                // With pulse 1 and speedMul 1 the opacity factor is 0.7 + 0.3 = 1.0; with pulse 0
                // it is 0.7 on every layer.
                val pulseOpacity = 0.7f + animState.pulse * 0.3f * speedMul
                val dc = layerColor.copy(alpha = layerColor.alpha * pulseOpacity)
                val dcm = layerColorMed.copy(alpha = layerColorMed.alpha * pulseOpacity)
                val dcl = layerColorLight.copy(alpha = layerColorLight.alpha * pulseOpacity)

                // Variants 3–7 and 14 reach the else branch and draw a plain dot; only 0, 1, 2 and
                // 8–13 get ornaments.
                when {
                    // Glow dots
                    variant == 0 || isGlowCenter -> {
                        val glowSize = if (isGlowCenter) 18f else 12f
                        // For a glow centre at scale 1 and pulse 1, glowR = 18 · 1.2 = 21.6, so
                        // the rings below have radii 32.4, 21.6 and 10.8, fading from faint
                        // outside to stronger inside before the solid core.
                        val glowR = glowSize * layer.scale * (1f + animState.pulse * 0.2f)
                        // Radial glow rings
                        drawCircle(dcl.copy(alpha = dcl.alpha * 0.15f), glowR * 1.5f, Offset(dotX, dotY))
                        drawCircle(dcm.copy(alpha = dcm.alpha * 0.25f), glowR, Offset(dotX, dotY))
                        drawCircle(dc.copy(alpha = dc.alpha * 0.4f), glowR * 0.5f, Offset(dotX, dotY))
                        drawCircle(dc, dotSize, Offset(dotX, dotY))
                    }
                    variant == 1 -> {
                        // Hollow ring with a smaller filled centre at 40% of the radius.
                        drawCircle(dc, dotSize, Offset(dotX, dotY), style = Stroke(width = 1.3f))
                        drawCircle(dcm, dotSize * 0.4f, Offset(dotX, dotY))
                    }
                    variant == 2 -> {
                        // Concentric ring halo
                        drawCircle(dcm, dotSize, Offset(dotX, dotY), style = Stroke(width = 0.9f))
                        drawCircle(dcl, dotSize * 1.5f, Offset(dotX, dotY), style = Stroke(width = 0.6f))
                    }
                    variant == 8 -> {
                        // Star burst
                        for (s in 0 until 4) {
                            val sa = (s * 90f + 45f).toRadians()
                            // The four rays sit at 45°, 135°, 225° and 315°, forming a diagonal
                            // cross 1.2 times the dot radius long.
                            drawLine(dcm, Offset(dotX, dotY), Offset(dotX + cos(sa) * dotSize * 1.2f, dotY + sin(sa) * dotSize * 1.2f), strokeWidth = 1f)
                        }
                        drawCircle(dc, dotSize * 0.5f, Offset(dotX, dotY))
                    }
                    variant == 9 -> {
                        // Scatters 8 to 15 specks within about ±6 px of the dot, each sized 0.3 to
                        // 0.7 times dotSize, around a core at 80% size.
                        val sc = 8 + (rng.next() % 8)
                        for (sp in 0 until sc) {
                            val sx = dotX + ((rng.next() % 12) - 6)
                            val sy = dotY + ((rng.next() % 12) - 6)
                            drawCircle(dcl, dotSize * (0.3f + (rng.next() % 5) * 0.1f), Offset(sx, sy))
                        }
                        drawCircle(dc, dotSize * 0.8f, Offset(dotX, dotY))
                    }
                    variant == 10 -> {
                        if (isGlowCenter || rng.next() % 12 == 0) {
                            drawSpiralGalaxy(this, Offset(dotX, dotY), 35f * layer.scale, dc, dcm, dcl, animState)
                        } else {
                            drawCircle(dc, dotSize, Offset(dotX, dotY))
                        }
                    }
                    variant == 11 -> {
                        // Only about one in four variant-11 dots becomes a shooting star, one in
                        // five variant-12 dots a planet and one in ten variant-13 dots a black
                        // hole; the rest fall back to a plain dot.
                        if (rng.next() % 4 == 0) {
                            drawShootingStar(this, Offset(dotX, dotY), 35f * layer.scale, dc, dcl)
                        } else {
                            drawCircle(dc, dotSize, Offset(dotX, dotY))
                        }
                    }
                    variant == 12 -> {
                        if (rng.next() % 5 == 0) {
                            drawPlanet(this, Offset(dotX, dotY), 15f * layer.scale, dc, dcm, dcl)
                        } else {
                            drawCircle(dc, dotSize, Offset(dotX, dotY))
                        }
                    }
                    variant == 13 -> {
                        if (rng.next() % 10 == 0) {
                            drawBlackHole(this, Offset(dotX, dotY), 15f * layer.scale, dc, dcm, dcl)
                        } else {
                            drawCircle(dc, dotSize, Offset(dotX, dotY))
                        }
                    }
                    else -> {
                        drawCircle(dc, dotSize, Offset(dotX, dotY))
                    }
                }

                // Recorded after drift, so connections follow the dots as they move.
                dots.add(DotInfo(dotX, dotY, dotSize, layerIdx))
            }
        }

        // Subtle connecting particles between nearby dots
        val lineRng = pseudoRandom(201)
        // Stream opacity rises from 0.5 at pulse 0 to 0.8 at pulse 1.
        val connectOpacityMul = 0.5f + animState.pulse * 0.3f
        dots.forEachIndexed { i, dot ->
            if (lineRng.next() % 5 != 0) return@forEachIndexed
            // Looks at most eight entries ahead; for the last dot the range is empty, and an empty
            // dots list skips the pass entirely.
            for (j in i + 1..minOf(i + 8, dots.size - 1)) {
                val other = dots[j]
                val dx = dot.x - other.x
                val dy = dot.y - other.y
                val dist = sqrt((dx * dx + dy * dy).toDouble()).toFloat()

                // Cross-layer pairs are never joined, which keeps lines from crossing depth layers
                // that drift at different speeds.
                if (dot.layer == other.layer && dist < 100f && lineRng.next() % 3 == 0) {
                    val layer = DEPTH_LAYERS[dot.layer]
                    val lineCol = colorLight.copy(alpha = colorLight.alpha * layer.alphaMultiplier * 0.4f * connectOpacityMul)

                    // Curved particle stream
                    val midX = (dot.x + other.x) / 2f + ((lineRng.next() % 10) - 5).toFloat()
                    // The control point is the midpoint nudged a few pixels, bending the stream
                    // slightly so it is not a straight line.
                    val midY = (dot.y + other.y) / 2f + ((lineRng.next() % 10) - 5).toFloat()
                    val path = Path().apply {
                        moveTo(dot.x, dot.y)
                        quadraticTo(midX, midY, other.x, other.y)
                    }
                    drawPath(path, lineCol, style = Stroke(width = 0.7f))
                    // Stops after the first stream, so each sampled dot draws at most one
                    // connection.
                    break
                }
            }
        }

        // Constellation lines
        val rng2 = pseudoRandom(202)
        // rng2 is shared with the triangle pass, and this pass consumes exactly one draw per dot
        // before any neighbour search, so the triangle pass's sampling depends on the dot count.
        dots.forEachIndexed { i, dot ->
            if (rng2.next() % 25 != 0) return@forEachIndexed
            val neighbors = mutableListOf<DotInfo>()
            // Gathers up to six same-layer dots within 150 px among the next fifteen entries,
            // though only the first three are drawn.
            for (j in i + 1..minOf(i + 15, dots.size - 1)) {
                val other = dots[j]
                if (other.layer != dot.layer) continue
                val dx = dot.x - other.x
                val dy = dot.y - other.y
                val dist = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                if (dist < 150f) {
                    neighbors.add(other)
                    if (neighbors.size >= 6) break
                }
            }
            if (neighbors.size >= 3) {
                val layer = DEPTH_LAYERS[dot.layer]
                val lineCol = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier * 0.2f * (0.5f + animState.pulse * 0.3f))
                // Produces an open four-point polyline from the dot through three neighbours in
                // list order, not sorted by distance.
                val points = listOf(dot) + neighbors.take(3)
                val path = Path().apply {
                    moveTo(points[0].x, points[0].y)
                    for (k in 1 until points.size) { lineTo(points[k].x, points[k].y) }
                }
                drawPath(path, lineCol, style = Stroke(width = 0.7f))
            }
        }

        // Triangle constellations
        dots.forEachIndexed { i, dot ->
            if (rng2.next() % 20 != 0) return@forEachIndexed
            // About one in twenty dots looks for the first two same-layer neighbours within 125 px
            // among the next twelve entries.
            val neighbors = mutableListOf<DotInfo>()
            for (j in i + 1..minOf(i + 12, dots.size - 1)) {
                val other = dots[j]
                if (other.layer != dot.layer) continue
                val dx = dot.x - other.x
                val dy = dot.y - other.y
                val dist = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                if (dist < 125f) {
                    neighbors.add(other)
                    if (neighbors.size >= 2) break
                }
            }
            if (neighbors.size == 2) {
                val layer = DEPTH_LAYERS[dot.layer]
                val triCol = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier * 0.2f * (0.5f + animState.pulse * 0.3f))
                val path = Path().apply {
                    moveTo(dot.x, dot.y)
                    lineTo(neighbors[0].x, neighbors[0].y)
                    lineTo(neighbors[1].x, neighbors[1].y)
                    close()
                }
                // No style is passed, so the triangle is filled rather than stroked, at the same
                // faint alpha as the constellation lines.
                drawPath(path, triCol)
            }
        }
    }

    // ── Special drawing functions for DOTS variants ──

    private fun drawSpiralGalaxy(drawScope: DrawScope, center: Offset, radius: Float, dc: Color, dcm: Color, dcl: Color, animState: PatternAnimationState) {
        // Rotation is scaled by 60 before conversion to radians, spinning both arms together.
        val rot = animState.rotation * 60f
        for (arm in 0 until 2) {
            // The two arms start half a turn apart; each of 15 points advances 0.35 rad and
            // radius/15 outward, so with radius 35 the last point sits 3 + 35 = 38 px from the
            // centre.
            var angle = arm * PI.toFloat() + rot.toRadians()
            var dist = 3f
            for (p in 0 until 15) {
                angle += 0.35f
                dist += radius / 15
                val px = center.x + cos(angle) * dist
                val py = center.y + sin(angle) * dist
                // Points 0–4 use the strongest colour, 5–9 the medium and 10–14 the light one, and
                // dot radius shrinks from 5 to 2.2 toward the arm tips.
                val col = if (p < 5) dc else if (p < 10) dcm else dcl
                drawScope.drawCircle(col, (5f - p * 0.2f).coerceAtLeast(1.5f), Offset(px, py))
            }
        }
        drawScope.drawCircle(dc, 4f, center)
        drawScope.drawCircle(dcl.copy(alpha = dcl.alpha * 0.3f), 8f, center)
    }

    private fun drawShootingStar(drawScope: DrawScope, center: Offset, len: Float, dc: Color, dcl: Color) {
        // The streak always points 25° below the horizontal, since y grows downward, and the head
        // is the far end of the path.
        val dir = 25f.toRadians()
        val ex = center.x + cos(dir) * len
        val ey = center.y + sin(dir) * len
        val path = Path().apply {
            moveTo(center.x, center.y)
            lineTo(ex, ey)
        }
        drawScope.drawPath(path, dc, style = Stroke(width = 2f))
        // A faint tail line runs backwards from the start for 30% of the length.
        drawScope.drawLine(dcl.copy(alpha = dcl.alpha * 0.4f), Offset(center.x, center.y), Offset(center.x - cos(dir) * len * 0.3f, center.y - sin(dir) * len * 0.3f), strokeWidth = 0.5f)
        drawScope.drawCircle(dc, 3f, Offset(ex, ey))
        // Sparkles trail behind the head at 8, 16 and 24 px with radii 1.7, 1.4 and 1.1 and alpha
        // factors 0.35, 0.2 and 0.05.
        for (s in 1..3) {
            val sx = ex - cos(dir) * s * 8f
            val sy = ey - sin(dir) * s * 8f
            drawScope.drawCircle(dcl.copy(alpha = dcl.alpha * (0.5f - s * 0.15f)), (2f - s * 0.3f), Offset(sx, sy))
        }
    }

    private fun drawPlanet(drawScope: DrawScope, center: Offset, radius: Float, dc: Color, dcm: Color, dcl: Color) {
        drawScope.drawCircle(dc, radius, center)
        val path = Path().apply {
            // Closed crescent on the right half: the outer curve bulges to 1.2·radius and the
            // inner one returns via 0.5·radius, shading that side of the disc.
            moveTo(center.x + radius * 0.3f, center.y - radius)
            cubicTo(center.x + radius * 1.2f, center.y - radius * 0.5f, center.x + radius * 1.2f, center.y + radius * 0.5f, center.x + radius * 0.3f, center.y + radius)
            cubicTo(center.x + radius * 0.5f, center.y + radius * 0.3f, center.x + radius * 0.5f, center.y - radius * 0.3f, center.x + radius * 0.3f, center.y - radius)
            close()
        }
        drawScope.drawPath(path, dcm.copy(alpha = dcm.alpha * 0.3f))
        // The ring oval spans 2.8·radius wide and 0.84·radius tall, its top at 0.42·radius above
        // centre, so it is centred on the planet.
        drawScope.drawOval(dcl, Offset(center.x - radius * 1.4f, center.y - 0.3f * (radius * 1.4f)), Size(2f * (radius * 1.4f), radius * 1.4f * 0.6f), style = Stroke(width = 1f))
    }

    private fun drawBlackHole(drawScope: DrawScope, center: Offset, radius: Float, dc: Color, dcm: Color, dcl: Color) {
        // A nearly transparent core is framed by a strong ring at 1.8·radius and a fainter one at
        // 1.5·radius.
        drawScope.drawCircle(dcm.copy(alpha = dcm.alpha * 0.05f), radius, center)
        drawScope.drawCircle(dc, radius * 1.8f, center, style = Stroke(width = 2f))
        drawScope.drawCircle(dcl.copy(alpha = dcl.alpha * 0.4f), radius * 1.5f, center, style = Stroke(width = 1f))
        // The two jets start at the core's top and bottom edges and each extend 2·radius
        // vertically.
        drawScope.drawLine(dcl.copy(alpha = dcl.alpha * 0.3f), Offset(center.x, center.y - radius), Offset(center.x, center.y - radius - radius * 2f), 1f)
        drawScope.drawLine(dcl.copy(alpha = dcl.alpha * 0.3f), Offset(center.x, center.y + radius), Offset(center.x, center.y + radius + radius * 2f), 1f)
    }
}
