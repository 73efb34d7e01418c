/*
 * Draws a procedurally generated circuit-board pattern into a Compose DrawScope: an optional scan
 * line, then for each depth layer a jittered grid of points, each getting an optional trace and
 * one component glyph. Every random choice comes from generators seeded per layer index, so each
 * frame rebuilds the same layout and the animation state only shifts, pulses or highlights it.
 * Because the generator is read in a fixed order per point, adding, removing or reordering a
 * next() call changes every later component in that layer.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

object CircuitsDrawer : PatternDrawer {

    /**
     * Takes three color tiers (strongest, medium, light) that each layer rescales by its alpha
     * multiplier. All sizes are in DrawScope pixels, and most of them are multiplied by the layer
     * scale.
     */
    override fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState
    ) {
        // 0. SIGNAL PULSE SWEEP
        if (animState.timeOffset > 0f) {
            val h = size.height
            // Maps timeOffset to a y position that crosses the height twice per unit of
            // timeOffset: with h = 1000, timeOffset 0.3 gives 600 % 1000 = 600 and 0.6 gives 1200
            // % 1000 = 200.
            val sy = (animState.timeOffset * h * 2) % h
            drawLine(
                color.copy(alpha = color.alpha * 0.3f),
                Offset(0f, sy), Offset(size.width, sy), strokeWidth = 1.5f
            )
            // A faint band 16 px tall centred on the sweep line, from sy - 8 to sy + 8.
            drawRect(
                colorLight.copy(alpha = colorLight.alpha * 0.05f),
                Offset(0f, sy - 8), Size(size.width, 16f)
            )
        }

        // 1. Infinite PCB grid — parallax layers
        DEPTH_LAYERS.forEachIndexed { li, layer ->
            val depthColor = color.copy(alpha = color.alpha * layer.alphaMultiplier)
            // Each layer dims all three tiers by the same multiplier, so the farther layers stay
            // in proportion with the near ones.
            val depthMed = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier)
            val depthLight = colorLight.copy(alpha = colorLight.alpha * layer.alphaMultiplier)

            val spacing = 130f
            val jitter = 0.35f
            // The seed depends only on the layer index (42 for layer 0, 55 for layer 1), so
            // positions are the same on every frame and differ between layers.
            val positions = generateJitteredPositions(size.width, size.height, spacing, jitter, pseudoRandom(li * 13 + 42))
            // A second generator with its own seed (85 for layer 1) drives component choices, so
            // position generation and component choices do not consume each other's values.
            val componentRng = pseudoRandom(li * 43 + 42)
            val driftMult = layer.driftMultiplier
            positions.forEach { (rawCx, rawCy) ->
                val cx = rawCx + (animState.driftX * 12f * driftMult)
                // Drift is scaled per layer and is wider horizontally (12 px) than vertically (8
                // px): driftX 0.5 with driftMultiplier 2 moves a point 12 px.
                val cy = rawCy + (animState.driftY * 8f * driftMult)
                val rnd = componentRng.next()
                val lod = layer.scale
                // Rich components enlarge most package sizes by 2.5; the concentric pad instead
                // uses the flag to add a glow.
                val isRich = componentRng.next() % 8 == 0
                val richScale = if (isRich) 2.5f else 1.0f

                // Points whose roll is a multiple of 3 get no trace, and their calls for route and
                // pulse are skipped.
                if (rnd % 3 != 0) {
                    // Span factor is 0.5 plus a tenth per step of next() % 5: a remainder of 2
                    // with lod 1 gives 0.7 × 130 = 91 px.
                    val spanBase = (0.5f + (componentRng.next() % 5) * 0.1f) * spacing * lod
                    val route = (componentRng.next() % 3)

                    when (route) {
                        // L-shaped trace with a horizontal run of 0.3 to 0.75 × spanBase (in 0.15
                        // steps), a vertical leg of 0.4 × spanBase up or down, and a dot at the
                        // bend.
                        0 -> {
                            val branchLen = spanBase * (0.3f + (componentRng.next() % 4) * 0.15f)
                            val vDir = if (componentRng.next() % 2 == 0) 1f else -1f
                            val vertLen = spanBase * 0.4f
                            drawLine(depthColor, Offset(cx, cy), Offset(cx + branchLen, cy), strokeWidth = 2.5f * lod)
                            drawLine(depthColor, Offset(cx + branchLen, cy), Offset(cx + branchLen, cy + vertLen * vDir), strokeWidth = 2.5f * lod)
                            drawCircle(depthMed, 3f * lod, Offset(cx + branchLen, cy))
                        }
                        1 -> {
                            // Three-segment zigzag whose x positions fall at thirds of spanBase.
                            // For spanBase 90, span is 30, p2 sits 15 px to one side and p3 9 px
                            // to the other, and p4 returns to cy.
                            val span = spanBase / 3f
                            val yDir = if (componentRng.next() % 2 == 0) 1f else -1f
                            val midOff = span * 0.5f
                            val peakOff = span * 0.3f
                            val p1 = Offset(cx, cy)
                            val p2 = Offset(cx + span, cy + (midOff * yDir))
                            val p3 = Offset(cx + span * 2, cy - (peakOff * yDir))
                            val p4 = Offset(cx + spanBase, cy)
                            drawLine(depthColor, p1, p2, strokeWidth = 2.5f * lod)
                            drawLine(depthColor, p2, p3, strokeWidth = 2.5f * lod)
                            drawLine(depthColor, p3, p4, strokeWidth = 2.5f * lod)
                        }
                        else -> {
                            // Equal x and y extents make this a 45° diagonal, pointing down or up
                            // by the sign.
                            val len2 = spanBase * 0.7f
                            val angle = if (componentRng.next() % 2 == 0) 1f else -1f
                            drawLine(depthColor, Offset(cx, cy), Offset(cx + len2, cy + len2 * angle), strokeWidth = 2.5f * lod)
                        }
                    }

                    // Both values are drawn before the check, so still and animated frames
                    // consume the same sequence and later components keep their layout.
                    val pulseRoll = componentRng.next()
                    val pulsePhase = componentRng.next()
                    // Pulses appear only on animated frames, and only on components whose roll is
                    // a multiple of 3.
                    if (animState.timeOffset > 0f && pulseRoll % 3 == 0) {
                        // % 1f keeps progress within one span. pulsePhase / 1000f gives each component
                        // its own phase, and the factor 6 makes six passes per unit of timeOffset.
                        val pProg = (animState.timeOffset * 6f + pulsePhase / 1000f) % 1f
                        val trailLen = 3
                        for (i in 0 until trailLen) {
                            // Each trail dot lags 0.06 behind the previous one. Clamping to 0..1
                            // stacks lagging dots at the start when progress is small.
                            val tOffset = (pProg - (i * 0.06f)).coerceIn(0f, 1f)
                            // The pulse moves only horizontally along cy from cx to cx + spanBase,
                            // whatever route was drawn.
                            val px = cx + tOffset * spanBase
                            // Trail dots fade from alpha 1 to 0.7 to 0.4 and shrink from radius 4
                            // to 3.2 to 2.4 (times lod).
                            drawCircle(
                                depthColor.copy(alpha = (1f - i * 0.3f) * depthColor.alpha),
                                radius = (4f - i * 0.8f) * lod,
                                center = Offset(px, cy)
                            )
                        }
                    }
                }

                // Read for every point, traced or not; remainders 0–10 have their own cases and 11
                // falls to the heatsink.
                when (componentRng.next() % 12) {
                    // 0: IC chip with pins and pad grid
                    0 -> {
                        val bodyW = 45f * lod * richScale
                        val bodyH = 36f * lod * richScale
                        val bodyX = cx - bodyW / 2
                        val bodyY = cy - bodyH / 2
                        drawRoundRect(depthMed, Offset(bodyX, bodyY), Size(bodyW, bodyH), cornerRadius = CornerRadius(3f), style = Stroke(width = 1.8f * lod))
                        // Walks the body perimeter in 6 px slots and takes every second slot. For
                        // 45 × 36 the count is 162 / 6 = 27, so i runs 0, 2 … 26 and draws 14
                        // ticks.
                        for (i in 0 until ((bodyW + bodyH) * 2 / 6f).toInt().coerceAtLeast(1) step 2) {
                            val d = i * 6f
                            // The distance d is mapped clockwise around the body: top left to
                            // right, right side downward, bottom right to left, left side upward.
                            // Each tick is a 4 px dash 3 px outside the edge and parallel to it.
                            // For example, d = 50 on a 45-wide body lands 5 px down the right
                            // side.
                            val pp = if (d < bodyW) { val px = bodyX + d; val py = bodyY - 3f; val ox = px + 4f; val oy = py; Pair(Offset(px, py), Offset(ox, oy)) }
                            else if (d < bodyW + bodyH) { val px = cx + bodyW / 2 + 3f; val py = bodyY + (d - bodyW); val ox = px; val oy = py + 4f; Pair(Offset(px, py), Offset(ox, oy)) }
                            else if (d < bodyW * 2 + bodyH) { val px = cx + bodyW / 2 - (d - bodyW - bodyH); val py = cy + bodyH / 2 + 3f; val ox = px - 4f; val oy = py; Pair(Offset(px, py), Offset(ox, oy)) }
                            else { val px = bodyX - 3f; val py = cy + bodyH / 2 - (d - bodyW * 2 - bodyH); val ox = px; val oy = py - 4f; Pair(Offset(px, py), Offset(ox, oy)) }
                            drawLine(depthLight.copy(alpha = depthLight.alpha * 0.5f), pp.first, pp.second, strokeWidth = 0.8f)
                        }
                        val cols = 6; val rows = 6
                        val cellW = bodyW / cols
                        val cellH = bodyH / rows
                        for (ci in 1 until cols) {
                            for (ri in 1 until rows) {
                                val px = bodyX + ci * cellW
                                val py = bodyY + ri * cellH
                                drawCircle(depthLight, 1.5f * lod, Offset(px, py))
                                // Pads where ci + ri is a multiple of 3 glow on animated frames,
                                // with strength following the pulse value.
                                if (animState.timeOffset > 0f && (ci + ri) % 3 == 0) {
                                    drawCircle(depthColor.copy(alpha = depthColor.alpha * animState.pulse * 0.2f), 4f * lod, Offset(px, py))
                                }
                            }
                        }
                        // The marker dot and slash use fixed pixel offsets from the top-left
                        // corner and do not scale with lod or richScale.
                        drawCircle(depthColor, 2f * lod, Offset(bodyX + 5f, bodyY + 5f))
                        drawLine(depthLight.copy(alpha = depthLight.alpha * 0.4f), Offset(bodyX + 3f, bodyY + 10f), Offset(bodyX + 10f, bodyY + 3f), strokeWidth = 0.6f)
                    }

                    // 1: Polarized capacitor package
                    1 -> {
                        val capW = 36f * lod * richScale
                        val capH = 25f * lod * richScale
                        val capX = cx - capW / 2
                        val capY = cy - capH / 2
                        drawRoundRect(depthMed, Offset(capX, capY), Size(capW, capH), cornerRadius = CornerRadius(2f), style = Stroke(width = 1.5f * lod))
                        for (pi in 0 until 6) {
                            // Six pins spaced evenly from 4 px inside each end: width 36 gives a
                            // step of (36 − 8) / 5 = 5.6 px. Each pin is mirrored above and below
                            // the body.
                            val px = capX + 4f + pi * (capW - 8f) / 5
                            drawLine(depthLight, Offset(px, capY), Offset(px, capY - 5f * lod), strokeWidth = 1f)
                            drawLine(depthLight, Offset(px, cy + capH / 2), Offset(px, cy + capH / 2 + 5f * lod), strokeWidth = 1f)
                        }
                        // A small filled triangle of fixed size in the top-left corner marks
                        // polarity.
                        val polPath = Path()
                        polPath.moveTo(capX + 3f, capY + 2f)
                        polPath.lineTo(capX + 7f, capY + 2f)
                        polPath.lineTo(capX + 5f, capY + 6f)
                        polPath.close()
                        drawPath(polPath, depthColor)
                        drawLine(depthLight.copy(alpha = depthLight.alpha * 0.3f), Offset(cx - capW * 0.3f, cy - 2f), Offset(cx + capW * 0.3f, cy - 2f), strokeWidth = 0.6f)
                        drawLine(depthLight.copy(alpha = depthLight.alpha * 0.3f), Offset(cx - capW * 0.2f, cy + 2f), Offset(cx + capW * 0.2f, cy + 2f), strokeWidth = 0.6f)
                    }

                    // 2: Two parallel plates with leads
                    2 -> {
                        val unit = lod * richScale
                        val trW = 5f * unit
                        // The plates stand at cx − 5u and cx − 2u, each 10u tall. The leads run
                        // from cx − 12u to the first plate and from the second plate to cx + 6u.
                        val rx = cx - trW
                        val top = cy - trW
                        val bottom = cy + trW
                        drawLine(depthMed, Offset(rx, top), Offset(rx, bottom), strokeWidth = 2f)
                        val rx2 = cx - unit * 2f
                        drawLine(depthMed, Offset(rx2, top), Offset(rx2, bottom), strokeWidth = 2f)
                        drawLine(depthLight, Offset(cx - 12f * unit, cy), Offset(rx, cy), strokeWidth = 1.2f)
                        drawLine(depthLight, Offset(rx2, cy), Offset(cx + unit * 6f, cy), strokeWidth = 1.2f)
                    }

                    // 3: Inductor
                    3 -> {
                        val unit = lod * richScale
                        // The coil alternates ±ch peaks every 3u from cx − 7u to cx + 8u; cx + ch
                        // equals cx + 5u, which fits that step, between straight leads at each
                        // end.
                        val ch = 5f * unit
                        val coilPath = Path()
                        coilPath.moveTo(cx - 14f * unit, cy)
                        coilPath.lineTo(cx - 10f * unit, cy)
                        coilPath.lineTo(cx - 7f * unit, cy - ch)
                        coilPath.lineTo(cx - 4f * unit, cy + ch)
                        coilPath.lineTo(cx - 1f * unit, cy - ch)
                        coilPath.lineTo(cx + 2f * unit, cy + ch)
                        coilPath.lineTo(cx + ch, cy - ch)
                        coilPath.lineTo(cx + 8f * unit, cy + ch)
                        coilPath.lineTo(cx + 10f * unit, cy)
                        coilPath.lineTo(cx + 14f * unit, cy)
                        drawPath(coilPath, depthMed, style = Stroke(width = 1.4f))
                    }

                    // 4: Concentric pad with optional pulsing glow
                    4 -> {
                        // Glow radius grows with pulse; a pulse of 1 makes it 1.5 times the
                        // resting size.
                        val sizePulse = 1f + animState.pulse * 0.5f
                        // Only rich pads get the translucent outer glow, whose alpha also rises
                        // with the pulse.
                        if (isRich) {
                            drawCircle(
                                depthColor.copy(alpha = depthColor.alpha * (0.1f + animState.pulse * 0.2f)),
                                20f * lod * sizePulse,
                                Offset(cx, cy)
                            )
                        }
                        drawCircle(depthLight, 8f * lod, Offset(cx, cy), style = Stroke(width = 1.2f))
                        drawCircle(depthMed, 5f * lod, Offset(cx, cy), style = Stroke(width = 0.8f))
                        drawCircle(depthColor, 3f * lod, Offset(cx, cy))
                    }

                    // 5: PCB traces / ribbon bus
                    5 -> {
                        val busLen = 40f * lod * richScale
                        // Four to six lines; for example, a remainder of 2 gives 6 lines.
                        val busChannels = componentRng.next() % 3 + 4
                        for (i in 0 until busChannels) {
                            // The start offset is unscaled while the spacing scales with lod. At
                            // lod 1 with 4 channels the lines sit at cy − 6, −3, 0 and +3.
                            val offY = cy - busChannels * 1.5f + i * 3f * lod
                            drawLine(depthLight, Offset(cx, offY), Offset(cx + busLen, offY), strokeWidth = 1f)
                        }
                    }

                    // 6: Via Hole
                    6 -> {
                        drawCircle(depthColor, 4f * lod, Offset(cx, cy))
                    }

                    // 7: LED with glow
                    7 -> {
                        val sizePulse = 1f + animState.pulse * 0.5f
                        val maxGlow = 20f * lod * sizePulse
                        drawCircle(
                            depthColor.copy(alpha = depthColor.alpha * 0.15f),
                            maxGlow,
                            Offset(cx, cy)
                        )
                        drawCircle(depthMed, 5f * lod, Offset(cx, cy), style = Stroke(width = 1.5f))
                        drawCircle(depthColor, 2.5f * lod, Offset(cx, cy))
                    }

                    // 8: QFN package with thermal pad
                    8 -> {
                        val qfnSize = 40f * lod * richScale
                        val qfnX = cx - qfnSize / 2
                        val qfnY = cy - qfnSize / 2
                        drawRoundRect(depthMed, Offset(qfnX, qfnY), Size(qfnSize, qfnSize), cornerRadius = CornerRadius(4f), style = Stroke(width = 2f * lod))
                        // The inner outline is inset by 15% of the package size on each side.
                        val padSize = qfnSize * 0.15f
                        drawRoundRect(depthLight.copy(alpha = depthLight.alpha * 0.4f), Offset(qfnX + padSize, qfnY + padSize), Size(qfnSize - padSize * 2, qfnSize - padSize * 2), cornerRadius = CornerRadius(2f), style = Stroke(width = 0.8f))
                        val ballCols = 6; val ballRows = 6
                        // Dividing by count + 1 keeps all 36 dots strictly inside the package
                        // outline.
                        val ballW = qfnSize / (ballCols + 1)
                        val ballH = qfnSize / (ballRows + 1)
                        for (ci in 1..ballCols) {
                            for (ri in 1..ballRows) {
                                val bx = qfnX + ci * ballW
                                val by = qfnY + ri * ballH
                                drawCircle(depthLight.copy(alpha = depthLight.alpha * 0.5f), 1.2f * lod, Offset(bx, by))
                            }
                        }
                        drawLine(depthColor.copy(alpha = depthColor.alpha * 0.5f), Offset(cx - 6f, cy - 2f), Offset(cx + 6f, cy - 2f), strokeWidth = 0.8f)
                        drawLine(depthColor.copy(alpha = depthColor.alpha * 0.5f), Offset(cx - 4f, cy + 2f), Offset(cx + 4f, cy + 2f), strokeWidth = 0.8f)
                    }

                    // 9: Crystal oscillator
                    9 -> {
                        val crR = 12f * lod * richScale
                        drawCircle(depthMed, crR, Offset(cx, cy), style = Stroke(width = 1.5f))
                        val wavePath = Path()
                        // A cubic arc on the right side runs from (0.7r, −0.7r) to (0.7r, +0.7r),
                        // with control points on the circle's right edge, so it bows toward that
                        // edge.
                        val arcOff = crR * 0.7f
                        val bulge = crR * 0.3f
                        wavePath.moveTo(cx + arcOff, cy - arcOff)
                        wavePath.cubicTo(cx + crR * 1f, cy - bulge, cx + crR * 1f, cy + bulge, cx + arcOff, cy + arcOff)
                        drawPath(wavePath, depthColor, style = Stroke(width = 1.2f))
                        // This line and the next cross at cx − 0.3r to form a small plus sign on
                        // the left.
                        drawLine(depthColor, Offset(cx - crR * 0.3f, cy - crR * 0.15f), Offset(cx - crR * 0.3f, cy + crR * 0.15f), strokeWidth = 1f)
                        drawLine(depthColor, Offset(cx - crR * 0.45f, cy), Offset(cx - crR * 0.15f, cy), strokeWidth = 1f)
                    }

                    // 10: Thick trace with a bump
                    10 -> {
                        val diodeW = 50f * lod * richScale
                        val diodePath = Path()
                        diodePath.moveTo(cx, cy)
                        diodePath.lineTo(cx + diodeW * 0.4f, cy)
                        // The control point sits 3 px above the trace, so the quadratic bump peaks
                        // 1.5 px above cy at the middle of the trace.
                        diodePath.quadraticTo(cx + diodeW * 0.5f, cy - 3f, cx + diodeW * 0.6f, cy)
                        diodePath.lineTo(cx + diodeW, cy)
                        drawPath(diodePath, depthColor, style = Stroke(width = 4f * lod))
                    }

                    // Heatsink (fallback)
                    else -> {
                        // Fin width is 50 plus next() % 30 and height is 30 plus next() % 20. Only
                        // this branch takes these two extra values.
                        val hw = (50 + componentRng.next() % 30).toFloat()
                        val hh = (30 + componentRng.next() % 20).toFloat()
                        // Unlike the other packages, the heatsink's top-left corner is placed at
                        // the point, not centered on it.
                        drawRect(depthLight.copy(alpha = depthLight.alpha * 0.1f), Offset(cx, cy), Size(hw * lod, hh * lod))
                        var r = 0f
                        val fr = hw * lod
                        // Draws slanted fins every 8 px across the width, each leaning right by
                        // half the height. A width of 60 at lod 1 gives fins at 0, 8 … 56, which
                        // is 8 lines.
                        while (r < fr) {
                            drawLine(depthLight.copy(alpha = depthLight.alpha * 0.15f), Offset(cx + r, cy), Offset(cx + r + (hh * lod * 0.5f), cy + hh * lod), strokeWidth = 0.5f)
                            r += 8f
                        }
                    }
                }
            }
        }
    }
}
