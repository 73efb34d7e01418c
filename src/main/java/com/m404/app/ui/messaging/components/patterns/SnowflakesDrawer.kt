/*
 * Paints an animated snowfall backdrop into a Compose DrawScope: a faint drift band along the
 * bottom edge, a few still wind strokes, then, for each entry of DEPTH_LAYERS, a field of falling
 * snowflakes followed by that layer's spinning glints. Every random choice comes from pseudoRandom
 * generators that are rebuilt on each call from fixed seeds or the layer index. As a result the
 * layout repeats from frame to frame, and only the PatternAnimationState values move, spin and
 * fade things. Each flake draws its values from one shared generator in a fixed order. Later draws
 * paint over earlier ones, so layers listed later in DEPTH_LAYERS end up on top.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

object SnowflakesDrawer : PatternDrawer {

    /**
     * For each layer, scales the alpha of all three colors by the layer's alphaMultiplier and lays
     * out jittered grid points. It then shifts each point by the fall, wobble and global drift
     * terms before picking a shape and optional extras for it.
     */
    override fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState
    ) {
        val w = size.width
        val h = size.height
        
        // Рисуем мягкие сугробы внизу
        drawSnowdrifts(this, w, h, colorLight, animState)
        
        // Рисуем ветер
        drawWindGusts(this, w, h, colorLight)
        
        // Глубинные слои снежинок
        for ((i, layer) in DEPTH_LAYERS.withIndex()) {
            val currentColor = color.copy(alpha = color.alpha * layer.alphaMultiplier)
            val currentColorMed = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier)
            val currentColorLight = colorLight.copy(alpha = colorLight.alpha * layer.alphaMultiplier)
            
            // The seeds depend only on the layer index, so the grid and every per-flake choice
            // repeat exactly on each frame. rng2 uses a different multiplier, so its sequence
            // differs from the one used for placement.
            val rng = pseudoRandom(44 + i * 15)
            val cellSize = 190f
            val jitter = 0.42f
            // cellSize sets the grid spacing here and is reused below as the vertical wrap margin,
            // so changing it shifts both flake density and the wrap period.
            val positions = generateJitteredPositions(w, h, cellSize, jitter, rng)
            val rng2 = pseudoRandom(44 + i * 39)
            
            // Fall speed, spin speed and wobble all scale with driftMultiplier, so layers with
            // different multipliers move at different rates.
            val fallSpeed = 80f * layer.driftMultiplier
            val timeDrop = animState.timeOffset * fallSpeed
            
            val rotationSpeed = 0.8f * layer.driftMultiplier
            val rotOffset = animState.rotation * 360f * rotationSpeed
            
            for (pt in positions) {
                val x = pt.first
                val y = pt.second
                
                // Every rng2.next() in this loop body is consumed in a fixed order per point,
                // including the calls inside drawFrostBranch. Adding, removing or reordering any
                // call changes the shape, size and extras of every later flake in the layer.
                val t = rng2.next()
                val wobbleSpeed = 3f
                // The random t acts as a phase offset, so neighbouring flakes do not sway in step.
                // The sway amplitude is 25 px times driftMultiplier.
                val driftX = kotlin.math.sin(animState.timeOffset * wobbleSpeed * kotlin.math.PI + t).toFloat() * 25f * layer.driftMultiplier
                val globalDriftX = animState.driftX * 10f * layer.driftMultiplier
                
                val finalX = x + driftX + globalDriftX
                // Wraps the fall over a period of h + cellSize and lifts it by 30% of a cell, so
                // flakes re-enter above the top edge. Example: h = 1000, y = 100 and timeDrop =
                // 1500 give 1600 % 1190 = 410, minus 57 = 353. For a non-negative sum the result
                // lies in [-57, 1133).
                val finalY = (y + timeDrop) % (h + cellSize) - (cellSize * 0.3f)
                
                // Мерцание
                val pulse = animState.pulse * 0.5f * layer.driftMultiplier + 0.5f
                // A flake counts as large when the draw is a multiple of 8. For a non-negative
                // draw, a large flake gets a base of 75 plus up to 44, while other flakes get 55
                // plus up to 34, before layer.scale is applied. Large flakes also receive the
                // crystallization overlay below.
                val isLarge = rng2.next() % 8 == 0
                val sizeVariant = if (isLarge) {
                    (75f + (rng2.next() % 45)) * layer.scale
                } else {
                    (55f + (rng2.next() % 35)) * layer.scale
                }
                
                // Picks one of seven shape drawers, and each branch scales sizeVariant by its own
                // factor. Any draw outside 0..5 falls through to the capped column.
                val type = rng2.next() % 7
                
                // With driftMultiplier 1, the pulse factor computed above is 0.5 when
                // animState.pulse is 0 and 1.0 when it is 1, so flakes never fade below half of
                // the layer alpha in that range.
                val finalColor = currentColor.copy(alpha = currentColor.alpha * pulse)
                val finalColorMed = currentColorMed.copy(alpha = currentColorMed.alpha * pulse)
                val finalColorLight = currentColorLight.copy(alpha = currentColorLight.alpha * pulse)
                
                when (type) {
                    0 -> drawDetailedSnowflake(this, Offset(finalX, finalY), sizeVariant, finalColor, finalColorMed, finalColorLight, rotOffset)
                    1 -> drawDendrite(this, Offset(finalX, finalY), sizeVariant * 0.9f, finalColorMed, finalColorLight, rotOffset)
                    2 -> drawIceCrystal(this, Offset(finalX, finalY), sizeVariant * 0.7f, finalColor, finalColorLight)
                    3 -> drawStellarPlate(this, Offset(finalX, finalY), sizeVariant * 0.8f, finalColor, finalColorMed, finalColorLight, rotOffset)
                    4 -> drawNeedleCrystal(this, Offset(finalX, finalY), sizeVariant, finalColorMed, finalColorLight, rotOffset)
                    5 -> drawFernlikeDendrite(this, Offset(finalX, finalY), sizeVariant * 0.85f, finalColor, finalColorMed, finalColorLight, rotOffset)
                    else -> drawCappedColumn(this, Offset(finalX, finalY), sizeVariant * 0.6f, finalColor, finalColorMed, rotOffset)
                }
                
                if (isLarge) {
                    // Drawn after the shape, so the fine lines sit on top of it. Its radius is 35%
                    // of the flake size.
                    drawCrystallization(this, Offset(finalX, finalY), sizeVariant * 0.35f, finalColorLight)
                }
                
                // When the draw is a multiple of 3, scatters 5 to 8 tiny dots within about 60 px
                // of the flake. Each dot has its own flicker factor; for a pulse of 1 and
                // non-negative draws, that factor runs from 0.5 to 0.95.
                if (rng2.next() % 3 == 0) {
                    val numFlakes = 5 + (rng2.next() % 4)
                    for (s in 0 until numFlakes) {
                        val sx = finalX + ((rng2.next() % 120) - 60)
                        val sy = finalY + ((rng2.next() % 120) - 60)
                        val sPulse = animState.pulse * 0.5f * ((rng2.next() % 10) / 10f) + 0.5f
                        val sColor = finalColorLight.copy(alpha = finalColorLight.alpha * sPulse)
                        drawCircle(sColor, radius = (2f + rng2.next() % 3) * layer.scale, center = Offset(sx, sy))
                    }
                }
                
                // Passes rng2 itself to drawFrostBranch, which keeps advancing the same sequence.
                // Its calls therefore count toward the fixed order described above.
                if (rng2.next() % 10 == 0) {
                    drawFrostBranch(this, Offset(finalX + rng2.next() % 50 - 25, finalY + rng2.next() % 30), 30f * layer.scale, finalColorLight, finalColorMed, rng2)
                }
                
                // Adds a faint ray from the flake centre in a random direction, 20 to 44 px long,
                // at 40% of the light alpha.
                if (rng2.next() % 6 == 0) {
                    val rayLen = 20f + (rng2.next() % 25)
                    val rayRot = toRadians((rng2.next() % 360).toFloat())
                    val rayColor = finalColorLight.copy(alpha = finalColorLight.alpha * 0.4f)
                    drawLine(
                        color = rayColor,
                        start = Offset(finalX, finalY),
                        end = Offset(finalX + kotlin.math.cos(rayRot) * rayLen, finalY + kotlin.math.sin(rayRot) * rayLen),
                        strokeWidth = 0.6f
                    )
                }
            }
            
            // Glints use a third generator and a count that grows by 5 per layer (15, 20, 25,
            // ...). They are drawn after all of the layer's flakes, so they sit on top of them.
            val rng3 = pseudoRandom(440 + i * 7)
            val glintCount = 15 + i * 5
            for (g in 0 until glintCount) {
                // Integer modulo against the width and height. coerceAtLeast(1) keeps the divisor
                // non-zero when the canvas is under one pixel.
                val gx = rng3.next() % w.toInt().coerceAtLeast(1)
                val gyBase = rng3.next() % h.toInt().coerceAtLeast(1)
                // Glints fall 1.5 times faster than flakes (120 against 80 per time unit, both
                // times driftMultiplier). They wrap at h with no margin, so they reappear right at
                // the top.
                val gMoveY = (gyBase + animState.timeOffset * 120f * layer.driftMultiplier) % h
                val gMoveX = kotlin.math.sin(animState.timeOffset * 4f * kotlin.math.PI + g).toFloat() * 8f
                val glintSize = (3f + (rng3.next() % 4)) * layer.scale
                // All glints spin together at twice the flake rate (720 degrees per rotation unit
                // against 360), as six spokes 60° apart, each 3 to 6 px times layer.scale.
                val angleRot = animState.rotation * 720f
                for (l in 0 until 6) {
                    val lA = angleRot + l * 60f
                    val lR = toRadians(lA)
                    val glintColor = currentColorLight.copy(alpha = currentColorLight.alpha * 0.6f * layer.driftMultiplier)
                    drawLine(
                        color = glintColor,
                        start = Offset(gx + gMoveX, gMoveY),
                        end = Offset(gx + gMoveX + kotlin.math.cos(lR) * glintSize, gMoveY + kotlin.math.sin(lR) * glintSize),
                        strokeWidth = 0.6f
                    )
                }
            }
        }
    }

    /**
     * Builds one closed, filled path starting at the bottom-left corner. It adds quadratic bumps
     * of random width 30 to 69 px until x passes w + 20, then returns to (w, h) and closes along
     * the bottom edge. Each bump bends toward a control point dy above the bottom and lands at 30%
     * of dy; for example, dy = 20 lands 6 px up. The fixed seed keeps the bump layout constant,
     * and only animState.pulse raises every crest by 3 px per unit of pulse. The fill uses 8% of
     * the light alpha.
     */
    private fun drawSnowdrifts(
        drawScope: DrawScope,
        w: Float,
        h: Float,
        colorLight: Color,
        animState: PatternAnimationState
    ) {
        val path = androidx.compose.ui.graphics.Path()
        val bottomY = h
        val rng = pseudoRandom(4400)
        
        path.moveTo(0f, bottomY)
        
        var currentX = 0f
        while (currentX < w + 20f) {
            val dy = 10f + (rng.next() % 20) + (animState.pulse * 3f)
            val segment = 30f + (rng.next() % 40)
            val cx = currentX + segment * 0.5f
            currentX += segment
            path.quadraticTo(cx, bottomY - dy, currentX, bottomY - dy * 0.3f)
        }
        path.lineTo(w, bottomY)
        path.close()
        
        drawScope.drawPath(
            path = path,
            color = colorLight.copy(alpha = colorLight.alpha * 0.08f)
        )
    }

    /**
     * Draws four thin curved strokes from a fixed seed, so they stay put across frames. Each
     * stroke starts at a random integer point and runs 40 to 79 px to the right. It bows toward a
     * control point 3 px higher and ends 2 px below its start, drawn at 15% alpha with a 0.5 px
     * stroke.
     */
    private fun drawWindGusts(
        drawScope: DrawScope,
        w: Float,
        h: Float,
        colorLight: Color
    ) {
        val rng = pseudoRandom(4401)
        val numGusts = 4
        
        for (i in 0 until numGusts) {
            val gy = rng.next() % h.toInt().coerceAtLeast(1)
            val gLen = 40f + (rng.next() % 40)
            val gx = rng.next() % w.toInt().coerceAtLeast(1)
            
            val path = androidx.compose.ui.graphics.Path()
            path.moveTo(gx.toFloat(), gy.toFloat())
            path.quadraticTo(gx + gLen * 0.5f, gy - 3f, gx + gLen, gy + 2f)
            
            drawScope.drawPath(
                path = path,
                color = colorLight.copy(alpha = colorLight.alpha * 0.15f),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 0.5f)
            )
        }
    }

    /**
     * Draws six arms, 60° apart and offset by rotOffset. Each arm gets a main line and 5 to 7
     * evenly spaced pairs of short twigs at ±45°; the arm index mod 3 picks the count (5, 6, 7, 5,
     * 6, 7). Each arm also gets two longer branches at 35% and 65% of its length, angled ±60°,
     * each with a further twig from its midpoint, plus a dot at the tip. A filled hexagon at 15%
     * of the arm length is drawn last.
     */
    private fun drawDetailedSnowflake(
        drawScope: DrawScope,
        center: Offset,
        armLength: Float,
        color: Color,
        colorMed: Color,
        colorLight: Color,
        rotOffset: Float
    ) {
        for (arm in 0 until 6) {
            val angleDeg = arm * 60f + rotOffset
            val angleRad = toRadians(angleDeg)
            val cosA = kotlin.math.cos(angleRad)
            val sinA = kotlin.math.sin(angleRad)
            
            val tipX = center.x + cosA * armLength
            val tipY = center.y + sinA * armLength
            
            drawScope.drawLine(color, start = center, end = Offset(tipX, tipY), strokeWidth = 2.0f)
            
            val numSubBranches = 5 + (arm % 3)
            for (s in 1..numSubBranches) {
                val t = s.toFloat() / (numSubBranches + 1)
                val bx = center.x + cosA * armLength * t
                val by = center.y + sinA * armLength * t
                // Example: armLength 60 with five twig pairs and s = 1 gives t = 1/6, so the twig
                // is 60 × (0.3 − 0.005) × 0.98 ≈ 17.3 px. Twigs shrink toward the tip.
                val bLen = armLength * (0.3f - t * 0.03f) * (1f - s * 0.02f)
                
                for (side in listOf(-1f, 1f)) {
                    val bAngleRad = angleRad + side * toRadians(45f)
                    val bcosA = kotlin.math.cos(bAngleRad)
                    val bsinA = kotlin.math.sin(bAngleRad)
                    
                    drawScope.drawLine(colorMed, 
                        start = Offset(bx, by), 
                        end = Offset(bx + bcosA * bLen, by + bsinA * bLen), 
                        strokeWidth = 1.0f
                    )
                }
            }
            
            for (t in listOf(0.35f, 0.65f)) {
                val bx = center.x + cosA * armLength * t
                val by = center.y + sinA * armLength * t
                // Gives branches of 0.358 of the arm at t = 0.35 and 0.322 of the arm at t = 0.65.
                val bLen = armLength * (0.4f - t * 0.12f)
                
                for (side in listOf(-1f, 1f)) {
                    val bAngleRad = angleRad + toRadians(60f) * side
                    val bcosA = kotlin.math.cos(bAngleRad)
                    val bsinA = kotlin.math.sin(bAngleRad)
                    
                    drawScope.drawLine(colorMed,
                        start = Offset(bx, by),
                        end = Offset(bx + bcosA * bLen, by + bsinA * bLen),
                        strokeWidth = 1.2f
                    )
                    
                    val subBx = bx + bcosA * bLen * 0.5f
                    val subBy = by + bsinA * bLen * 0.5f
                    // Turns a further 45° in the same direction as side, so each twig bends away
                    // from the arm.
                    val subAngle = bAngleRad + toRadians(45f) * side
                    drawScope.drawLine(colorLight,
                        start = Offset(subBx, subBy),
                        end = Offset(subBx + kotlin.math.cos(subAngle) * bLen * 0.35f, 
                                   subBy + kotlin.math.sin(subAngle) * bLen * 0.35f),
                        strokeWidth = 0.8f
                    )
                }
            }
            
            drawScope.drawCircle(colorMed, radius = 2.5f, center = Offset(tipX, tipY))
        }
        
        // Drawn after the arms, so the filled hexagon covers the point where they meet.
        val centerPath = androidx.compose.ui.graphics.Path()
        for (i in 0 until 6) {
            val a = i * 60f + rotOffset
            val r = toRadians(a)
            val px = center.x + kotlin.math.cos(r) * armLength * 0.15f
            val py = center.y + kotlin.math.sin(r) * armLength * 0.15f
            if (i == 0) centerPath.moveTo(px, py) else centerPath.lineTo(px, py)
        }
        centerPath.close()
        drawScope.drawPath(centerPath, color = color)
    }

    /**
     * Draws six arms, each with one pair of branches at 60% of its length angled ±60°. From 18%
     * along each branch, a short light twig turns another 60° the same way, so it points 120° off
     * the arm. The centre dot is drawn last, on top.
     */
    private fun drawDendrite(
        drawScope: DrawScope,
        center: Offset,
        armLength: Float,
        color: Color,
        colorLight: Color,
        rotOffset: Float
    ) {
        for (arm in 0 until 6) {
            val angleDeg = arm * 60f + rotOffset
            val angleRad = toRadians(angleDeg)
            val cosA = kotlin.math.cos(angleRad)
            val sinA = kotlin.math.sin(angleRad)
            
            drawScope.drawLine(color, start = center, end = Offset(center.x + cosA * armLength, center.y + sinA * armLength), strokeWidth = 1.6f)
            
            val mx = center.x + cosA * armLength * 0.6f
            val my = center.y + sinA * armLength * 0.6f
            for (side in listOf(-1f, 1f)) {
                val bAngle = angleRad + toRadians(60f) * side
                val bcos = kotlin.math.cos(bAngle)
                val bsin = kotlin.math.sin(bAngle)
                val bLen = armLength * 0.35f
                
                drawScope.drawLine(color, start = Offset(mx, my), end = Offset(mx + bcos * bLen, my + bsin * bLen), strokeWidth = 1.2f)
                val mx2 = mx + bcos * armLength * 0.18f
                val my2 = my + bsin * armLength * 0.18f
                val cAngle = bAngle + side * toRadians(60f)
                drawScope.drawLine(colorLight, start = Offset(mx2, my2), end = Offset(mx2 + kotlin.math.cos(cAngle) * armLength * 0.15f, my2 + kotlin.math.sin(cAngle) * armLength * 0.15f), strokeWidth = 0.8f)
            }
        }
        drawScope.drawCircle(color, radius = 3.0f, center = center)
    }

    /**
     * Takes no rotation, so this shape never spins. It strokes an outer hexagon of radius sz with
     * a vertex at 0°, then an inner hexagon at half that radius turned 30°, and finishes with a
     * centre dot.
     */
    private fun drawIceCrystal(
        drawScope: DrawScope,
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color
    ) {
        val path = androidx.compose.ui.graphics.Path()
        for (i in 0 until 6) {
            val a = i * 60f
            val r = toRadians(a)
            val px = center.x + kotlin.math.cos(r) * sz
            val py = center.y + kotlin.math.sin(r) * sz
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        
        drawScope.drawPath(path, color = color, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6f))
        
        val innerPath = androidx.compose.ui.graphics.Path()
        for (i in 0 until 6) {
            val a = i * 60f + 30f
            val r = toRadians(a)
            val px = center.x + kotlin.math.cos(r) * sz * 0.5f
            val py = center.y + kotlin.math.sin(r) * sz * 0.5f
            if (i == 0) innerPath.moveTo(px, py) else innerPath.lineTo(px, py)
        }
        innerPath.close()
        drawScope.drawPath(innerPath, color = colorLight, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.0f))
        
        drawScope.drawCircle(color, radius = 2.5f, center = center)
    }

    /**
     * Draws a spoke to each of six vertices and a rim edge to the next vertex; the last edge ends
     * at 360°, which closes the rim. A light dash runs along each sector's bisector from 0.6 to
     * 0.9 of sz. The filled hub, with a radius of 15% of sz, is drawn last.
     */
    private fun drawStellarPlate(
        drawScope: DrawScope,
        center: Offset,
        sz: Float,
        color: Color,
        colorMed: Color,
        colorLight: Color,
        rotOffset: Float
    ) {
        for (arm in 0 until 6) {
            val angle1 = toRadians(arm * 60f + rotOffset)
            val angle2 = toRadians((arm + 1) * 60f + rotOffset)
            
            val p1x = center.x + kotlin.math.cos(angle1) * sz
            val p1y = center.y + kotlin.math.sin(angle1) * sz
            val p2x = center.x + kotlin.math.cos(angle2) * sz
            val p2y = center.y + kotlin.math.sin(angle2) * sz
            
            drawScope.drawLine(color, start = center, end = Offset(p1x, p1y), strokeWidth = 1.8f)
            drawScope.drawLine(colorMed, start = Offset(p1x, p1y), end = Offset(p2x, p2y), strokeWidth = 1.0f)
            
            val midA = toRadians(30f) + angle1
            val mx = center.x + kotlin.math.cos(midA) * sz * 0.6f
            val my = center.y + kotlin.math.sin(midA) * sz * 0.6f
            drawScope.drawLine(colorLight, start = Offset(mx, my), end = Offset(mx + kotlin.math.cos(midA) * sz * 0.3f, my + kotlin.math.sin(midA) * sz * 0.3f), strokeWidth = 0.8f)
        }
        drawScope.drawCircle(colorMed, radius = sz * 0.15f, center = center)
    }

    /**
     * Draws a needle 1.6 × sz long, centred on the flake at angle rotOffset. A light crossbar 0.6
     * × sz long crosses it at right angles, and dots mark both needle ends.
     */
    private fun drawNeedleCrystal(
        drawScope: DrawScope,
        center: Offset,
        sz: Float,
        color: Color,
        colorLight: Color,
        rotOffset: Float
    ) {
        val angle = toRadians(rotOffset)
        val s1x = center.x - kotlin.math.cos(angle) * sz * 0.8f
        val s1y = center.y - kotlin.math.sin(angle) * sz * 0.8f
        val s2x = center.x + kotlin.math.cos(angle) * sz * 0.8f
        val s2y = center.y + kotlin.math.sin(angle) * sz * 0.8f
        
        drawScope.drawLine(color, start = Offset(s1x, s1y), end = Offset(s2x, s2y), strokeWidth = 2.2f)
        
        val perpAngle = angle + kotlin.math.PI.toFloat() / 2f
        val cx1 = center.x - kotlin.math.cos(perpAngle) * sz * 0.3f
        val cy1 = center.y - kotlin.math.sin(perpAngle) * sz * 0.3f
        val cx2 = center.x + kotlin.math.cos(perpAngle) * sz * 0.3f
        val cy2 = center.y + kotlin.math.sin(perpAngle) * sz * 0.3f
        
        drawScope.drawLine(colorLight, start = Offset(cx1, cy1), end = Offset(cx2, cy2), strokeWidth = 1.2f)
        
        drawScope.drawCircle(color, radius = 2.5f, center = Offset(s1x, s1y))
        drawScope.drawCircle(color, radius = 2.5f, center = Offset(s2x, s2y))
    }

    /**
     * Starts a depth-0 drawFractalArm in each of six directions, then draws a dot over the hub.
     */
    private fun drawFernlikeDendrite(
        drawScope: DrawScope,
        center: Offset,
        armLength: Float,
        color: Color,
        colorMed: Color,
        colorLight: Color,
        rotOffset: Float
    ) {
        for (arm in 0 until 6) {
            drawFractalArm(drawScope, center, toRadians(arm * 60f + rotOffset), armLength, color, colorMed, colorLight, 0)
        }
        drawScope.drawCircle(color, radius = 3.0f, center = center)
    }

    /**
     * Draws one segment, then spawns children at 50% and 75% along it, angled ±60°, each half as
     * long and one level deeper. Recursion stops past depth 2 or below 4 px, so an arm draws at
     * most 1 + 4 + 16 = 21 segments. Example: a length of 51 gives children of 25.5 and
     * grandchildren of 12.75, all at or above 4, so the full 21 segments are drawn, or 126 per
     * flake. Color and stroke width step down with depth.
     */
    private fun drawFractalArm(
        drawScope: DrawScope,
        start: Offset,
        angle: Float,
        length: Float,
        color: Color,
        colorMed: Color,
        colorLight: Color,
        depth: Int
    ) {
        if (depth > 2 || length < 4f) return
        val cosA = kotlin.math.cos(angle)
        val sinA = kotlin.math.sin(angle)
        val endX = start.x + cosA * length
        val endY = start.y + sinA * length
        
        val lineColor = when (depth) {
            0 -> color
            1 -> colorMed
            else -> colorLight
        }
        val lineWidth = when (depth) {
            0 -> 1.6f
            1 -> 1.0f
            else -> 0.6f
        }
        
        drawScope.drawLine(lineColor, start = start, end = Offset(endX, endY), strokeWidth = lineWidth)
        
        val branchPoints = listOf(0.5f, 0.75f)
        for (bt in branchPoints) {
            val mx = start.x + cosA * length * bt
            val my = start.y + sinA * length * bt
            for (side in listOf(-1f, 1f)) {
                val bAngle = angle + side * toRadians(60f)
                drawFractalArm(drawScope, Offset(mx, my), bAngle, length * 0.5f, color, colorMed, colorLight, depth + 1)
            }
        }
    }

    /**
     * Places two hexagonal caps of radius 0.4 × sz at 0.6 × sz either side of the centre, along
     * angle rotOffset. The cap vertices use fixed angles, so the caps orbit as rotOffset changes
     * but keep their hexagon orientation. The first cap uses color and the second uses colorMed.
     * Six half-alpha lines then join matching vertices to form the column's sides.
     */
    private fun drawCappedColumn(
        drawScope: DrawScope,
        center: Offset,
        sz: Float,
        color: Color,
        colorMed: Color,
        rotOffset: Float
    ) {
        val angle = toRadians(rotOffset)
        val capHeight = sz * 0.6f
        val capRadius = sz * 0.4f
        
        for (capY in listOf(-1f, 1f)) {
            val capCenterX = center.x + kotlin.math.cos(angle) * capHeight * capY
            val capCenterY = center.y + kotlin.math.sin(angle) * capHeight * capY
            val capPath = androidx.compose.ui.graphics.Path()
            for (i in 0 until 6) {
                val a = toRadians(i * 60f)
                val px = capCenterX + kotlin.math.cos(a) * capRadius
                val py = capCenterY + kotlin.math.sin(a) * capRadius
                if (i == 0) capPath.moveTo(px, py) else capPath.lineTo(px, py)
            }
            capPath.close()
            drawScope.drawPath(capPath, color = if (capY < 0) color else colorMed, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.4f))
        }
        
        for (i in 0 until 6) {
            val a = toRadians(i * 60f)
            val startX = center.x - kotlin.math.cos(angle) * capHeight + kotlin.math.cos(a) * capRadius
            val startY = center.y - kotlin.math.sin(angle) * capHeight + kotlin.math.sin(a) * capRadius
            val endX = center.x + kotlin.math.cos(angle) * capHeight + kotlin.math.cos(a) * capRadius
            val endY = center.y + kotlin.math.sin(angle) * capHeight + kotlin.math.sin(a) * capRadius
            drawScope.drawLine(colorMed.copy(alpha = colorMed.alpha * 0.5f), start = Offset(startX, startY), end = Offset(endX, endY), strokeWidth = 0.8f)
        }
    }

    /**
     * Draws six three-segment frost lines from the centre, starting 15° off the hexagon axes. Each
     * segment is 55% of the one before (0.6r, 0.33r, about 0.18r) and fades through alphas 0.4,
     * 0.3 and 0.2. After each segment the line turns 30° left or right by a random draw.
     */
    private fun drawCrystallization(
        drawScope: DrawScope,
        center: Offset,
        radius: Float,
        colorLight: Color
    ) {
        // The seed comes from the current on-screen position, so the turn pattern changes whenever
        // the flake moves by enough to change the integer. For example, centre (100.5, 200) gives
        // 1005 + 200 = 1205.
        val seed = (center.x * 10 + center.y).toInt()
        val rng = pseudoRandom(seed)
        val numLines = 6
        
        for (i in 0 until numLines) {
            val baseAngleDeg = i * 60f + 15f
            val baseAngleRad = toRadians(baseAngleDeg)
            
            var currentX = center.x
            var currentY = center.y
            var currentAngle = baseAngleRad
            var currentLen = radius * 0.6f
            
            for (depth in 0 until 3) {
                val nx = currentX + kotlin.math.cos(currentAngle) * currentLen
                val ny = currentY + kotlin.math.sin(currentAngle) * currentLen
                drawScope.drawLine(
                    colorLight.copy(alpha = colorLight.alpha * (0.4f - depth * 0.1f)),
                    start = Offset(currentX, currentY),
                    end = Offset(nx, ny),
                    strokeWidth = 0.5f
                )
                
                currentX = nx
                currentY = ny
                currentAngle += toRadians(if (rng.next() % 2 == 0) 30f else -30f)
                currentLen *= 0.55f
            }
        }
    }

    /**
     * Draws a zigzag that climbs upward from startPoint in 3 or 4 segments that split length
     * evenly; for example, 30 px over 3 segments gives 10 px each. The horizontal step is next %
     * 20 − 5, which is −5 to 14 for a non-negative draw, so the line leans right. It uses and
     * advances the caller's generator.
     */
    private fun drawFrostBranch(
        drawScope: DrawScope,
        startPoint: Offset,
        length: Float,
        colorLight: Color,
        colorMed: Color,
        rng: SimpleRng
    ) {
        val numBends = 3 + (rng.next() % 2)
        val bendLen = length / numBends
        var currentX = startPoint.x
        var currentY = startPoint.y
        
        for (bend in 0 until numBends) {
            val nextX = currentX + (rng.next() % 20 - 5)
            val nextY = currentY - bendLen
            
            drawScope.drawLine(colorLight, start = Offset(currentX, currentY), end = Offset(nextX, nextY), strokeWidth = 0.8f)
            
            // The starting point gets no star. Only joints from the second segment onward get a 3
            // px six-spoke star at half alpha.
            if (bend > 0) {
                for (a in 0 until 6) {
                    val rad = toRadians(a * 60f)
                    drawScope.drawLine(colorMed.copy(alpha = colorMed.alpha * 0.5f), start = Offset(currentX, currentY), end = Offset(currentX + kotlin.math.cos(rad) * 3f, currentY + kotlin.math.sin(rad) * 3f), strokeWidth = 0.4f)
                }
            }
            
            currentX = nextX
            currentY = nextY
        }
    }
}
