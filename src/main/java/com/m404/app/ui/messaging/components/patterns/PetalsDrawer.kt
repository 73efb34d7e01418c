/*
 * Paints a sparse garden pattern onto a Compose DrawScope, animated from a PatternAnimationState:
 * flowers, buds, grass, stems, pollen, insects and falling petals. The draw entry point walks
 * DEPTH_LAYERS and fades the three palette colours by each layer's alphaMultiplier. For each layer
 * it takes anchor points from generateJitteredPositions, then picks a renderer and optional extras
 * at each point from a per-layer generator. The private renderers only build Paths and issue draw
 * calls around a given center and size. They keep no state; the only thing they share with the
 * caller is the generator passed to drawComplexStem. One generator feeds every decision within a
 * layer, so the order and number of rng.next() calls decide the whole layout.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Petals pattern drawer - garden scene with overlapping flowers, stems,
 * insects and drifting petals, sparse but gardenlike.
 */
object PetalsDrawer : PatternDrawer {

    /**
     * Draws layers in DEPTH_LAYERS list order, so later layers paint over earlier ones. All motion
     * comes from animState's timeOffset, driftX and driftY. Placement and choices come from
     * generators that are recreated on every call, from seeds that depend only on the layer index.
     */
    override fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState
    ) {
        // Captured so the private helpers, which take a DrawScope argument rather than being
        // extensions, can draw into the same canvas from inside the nested lambdas.
        val drawScope = this
        val width = drawScope.size.width
        val height = drawScope.size.height

        DEPTH_LAYERS.forEachIndexed { layerIndex, layer ->
            val alpha = layer.alphaMultiplier
            // Multiplies rather than replaces alpha, so a caller colour at alpha 0.6 in a layer
            // with alphaMultiplier 0.5 is drawn at 0.3.
            val layerColor = color.copy(alpha = color.alpha * alpha)
            val layerColorMed = colorMed.copy(alpha = colorMed.alpha * alpha)
            val layerColorLight = colorLight.copy(alpha = colorLight.alpha * alpha)

            // Position generation based on layer
            val spacing = 190f // Sparse and gardenlike
            // Both layer terms below multiply by zero, so every layer gets spacing 190 and jitter
            // 0.42. Layers differ only through the seed 21 * layerIndex + 66, which gives 66, 87,
            // 108 and so on.
            val baseJitter = 0.42f
            val positions = generateJitteredPositions(
                width, height,
                spacing * (1.0f + layerIndex * 0.0f),
                baseJitter + layerIndex * 0.0f,
                pseudoRandom(layerIndex * 21 + 66)
            )

            // Seeded apart from the position generator. Every rng.next() below consumes one value
            // in order, so adding, removing or reordering a call shifts every later choice in the
            // layer.
            val rng = pseudoRandom(layerIndex * 47 + 66)

            positions.forEach { (bx, by) ->
                // Sway animation
                val swayRoll = rng.next()
                // A roll of 7 gives 7 % 4 + 2 = 5, meaning five sway cycles per unit of
                // timeOffset. swayRoll is reused later by the falling-petal check without drawing
                // a new value.
                val swayFreq = swayRoll % 4 + 2f
                val swayPhase = (animState.timeOffset * 2 * Math.PI * swayFreq).toFloat()
                // Sway in pixels, at most 12 times the layer's driftMultiplier. It only feeds
                // petal angles in the else branch and the stem bend, never the flower position.
                val swayAmount = sin(swayPhase) * 12f * layer.driftMultiplier
                
                // Whole-flower drift follows the shared driftX/driftY at 25 px horizontally and 15
                // px vertically per unit, scaled by driftMultiplier, so every flower in a layer
                // shifts together.
                val x = bx + animState.driftX * 25f * layer.driftMultiplier
                val y = by + animState.driftY * 15f * layer.driftMultiplier
                // One roll in eight picks the large range (70 plus a roll mod 30); otherwise the
                // base is 50 plus a roll mod 30. A roll of 13 in the small case at scale 1 gives
                // 63. Either branch draws one further value.
                val size = layer.scale * (if (rng.next() % 8 == 0) 70f + rng.next() % 30 else 50f + rng.next() % 30) // Layer size with variation
                // Values 0 to 8 pick a named renderer, and every other remainder falls to the else
                // branch. Each renderer receives its own fraction of size as its radius or length.
                val flowerType = rng.next() % 10

                when (flowerType) {
                    0 -> {
                        // Richly layered flower - multiple overlapping petals
                        val petalCount = 5 + (rng.next() % 3)
                        // The 0.55 factor becomes the petal length, so a 63 px flower gets petals
                        // about 34.7 px long.
                        drawRichFlower(drawScope, Offset(x, y), size * 0.55f, petalCount, layerColor, layerColorMed, layerColorLight)
                    }
                    1 -> {
                        // Daisy with detailed center
                        drawDaisy(drawScope, Offset(x, y), size * 0.5f, layerColor, layerColorLight)
                    }
                    2 -> {
                        // Rose with spiral petals
                        drawRoseSpiral(drawScope, Offset(x, y), size * 0.5f, layerColorMed, layerColorLight)
                    }
                    3 -> {
                        // Tulip bloom - multiple layers
                        drawTulip(drawScope, Offset(x, y), size * 0.45f, layerColor, layerColorMed, layerColorLight)
                    }
                    4 -> {
                        // Sunflower
                        drawSunflower(drawScope, Offset(x, y), size * 0.5f, layerColor, layerColorMed, layerColorLight)
                    }
                    5 -> {
                        // Orchid
                        drawOrchid(drawScope, Offset(x, y), size * 0.5f, layerColor, layerColorMed, layerColorLight)
                    }
                    6 -> {
                        // Lily with multiple petals
                        drawLily(drawScope, Offset(x, y), size * 0.5f, layerColor, layerColorMed, layerColorLight)
                    }
                    7 -> {
                        // Dandelion
                        drawDandelion(drawScope, Offset(x, y), size * 0.45f, layerColorMed, layerColorLight)
                    }
                    8 -> {
                        // Rose bud
                        drawRoseBud(drawScope, Offset(x, y), size * 0.4f, layerColor, layerColorMed)
                    }
                    else -> {
                        // Wildflower cluster or simple bloom
                        if (rng.next() % 3 == 0) {
                            // Closed bud
                            drawClosedBud(drawScope, Offset(x, y), size * 0.3f, layerColor, layerColorMed, layerColorLight)
                        } else {
                            // Simple bloom with scattered petals
                            val petalCount = 3
                            // Three petals are scattered up to 12 px around the anchor at random
                            // angles. Only the first uses the full colour; the others use the
                            // light one.
                            repeat(petalCount) { p ->
                                val dx = (rng.next() % 25 - 12)
                                val dy = (rng.next() % 25 - 12)
                                val petalAngle = (rng.next() % 360).toFloat()
                                // swayAmount is in pixels but is used here as an angle offset
                                // after scaling by 0.05, so a sway of 12 turns the petal by 0.6
                                // radians.
                                val sway = (swayAmount * 0.05f)
                                drawSinglePetal(drawScope, Offset(x + dx, y + dy), size * 0.35f, toRadians(petalAngle) + sway, if (p == 0) layerColor else layerColorLight)
                            }
                        }
                        
                        // Add grass blades for ground
                        repeat(3) { 
                            // Each blade consumes two rolls: one for its horizontal spread of up
                            // to 10 px, one for its lean.
                            val gx = x + (rng.next() % 20 - 10)
                            val gy = y + size * 0.3f
                            val gh = 0.7f * size
                            // Adding 0.1 * gx to the phase staggers blades by horizontal position,
                            // so neighbouring blades do not sway in unison. This sway runs at two
                            // cycles per unit of timeOffset, independent of swayFreq.
                            val grassSway = sin((animState.timeOffset * 4 * Math.PI + 0.1f * gx).toFloat()) * 5f
                            // Each blade rises from 0.3 * size below the anchor to 0.7 * size
                            // above that base. It bends through a control point at 60% of its
                            // height with a further random lean of up to 3 px.
                            val path = Path().apply {
                                moveTo(gx, gy)
                                quadraticTo(gx + grassSway + (rng.next() % 6 - 3), gy - gh * 0.6f, gx + grassSway, gy - gh)
                            }
                            // These are open curves, so they are stroked at 1 px rather than
                            // filled.
                            drawScope.drawPath(path, layerColorLight, style = Stroke(1f))
                        }
                    }
                }

                // Stems for taller flowers (with complex details)
                if (flowerType < 9 && rng.next() % 3 == 0) {
                    // Reached only for flowerType 0 to 8 with a one-in-three roll. Because &&
                    // short-circuits, else-branch positions skip that roll entirely.
                    // drawComplexStem then draws further values from this same rng.
                    drawComplexStem(drawScope, Offset(x, y), size, layerColor, layerColorMed, layerColorLight, rng, swayAmount)
                }
                
                // Pollen/petal dust particles around flower
                if (rng.next() % 4 == 0) {
                    // Between 6 and 10 particles for non-negative rolls.
                    val dustCount = 6 + rng.next() % 5
                    repeat(dustCount) {
                        // The raw roll serves as a phase offset in radians, so each particle's
                        // wobble is out of step with its neighbours.
                        val phase = rng.next()
                        val baseX = x + (rng.next() % 40 - 20)
                        // Each particle circles its random base point: 12 px horizontally at 3
                        // cycles and 8 px vertically at 2.5 cycles per unit of timeOffset.
                        val dx = baseX + sin((animState.timeOffset * 6 * Math.PI + phase).toFloat()) * 12f
                        val dy = y + (rng.next() % 40 - 20) + cos((animState.timeOffset * 5 * Math.PI + phase).toFloat()) * 8f
                        // The radius is 2 plus a roll mod 2, then multiplied by the layer scale.
                        val dSize = 2f + rng.next() % 2
                        drawScope.drawCircle(layerColorLight, dSize * layer.scale, Offset(dx, dy))
                    }
                }
                
                // Butterfly elements (occasionally)
                if (rng.next() % 20 == 0) {
                    // Butterfly motion uses only timeOffset, so every butterfly traces the same
                    // path relative to its flower. It moves up to 20 px sideways and 15 px
                    // vertically around a point 20 px above the anchor.
                    val butterflyX = x + sin((animState.timeOffset * 3 * Math.PI).toFloat()) * 20f
                    val butterflyY = y + sin((animState.timeOffset * 2 * Math.PI).toFloat()) * 15f - 20f
                    drawButterfly(drawScope, Offset(butterflyX, butterflyY),
                        layer.scale * 12f, layerColorLight, layerColorMed)
                }
                
                // Bee elements (occasionally)
                if (rng.next() % 25 == 0) {
                    // Bees sit at a fixed random offset of up to 15 px sideways and 10 px
                    // vertically, with no time term, so they only move with the flower's drift.
                    val beeX = x + (rng.next() % 30 - 15)
                    val beeY = y + (rng.next() % 20 - 10)
                    drawBee(drawScope, Offset(beeX, beeY),
                        layer.scale * 6f, layerColorMed, layerColorLight)
                }
                
                // Leaves/fronds
                if (rng.next() % 6 == 0) {
                    // Three circles in a small triangle half a size below the anchor, with a short
                    // line hanging under them. The radius depends only on the layer scale, not on
                    // the flower size.
                    val leafX = x + (rng.next() % 40 - 20).toFloat()
                    val leafY = y + size * 0.5f
                    val leafRadius = layer.scale * 4f
                    drawScope.drawCircle(layerColorLight, radius = leafRadius, center = Offset(leafX, leafY - leafRadius))
                    drawScope.drawCircle(layerColorLight, radius = leafRadius, center = Offset(leafX - leafRadius * 0.8f, leafY + leafRadius * 0.5f))
                    drawScope.drawCircle(layerColorLight, radius = leafRadius, center = Offset(leafX + leafRadius * 0.8f, leafY + leafRadius * 0.5f))
                    drawScope.drawLine(layerColorMed, Offset(leafX, leafY + leafRadius * 0.5f), Offset(leafX, leafY + leafRadius * 2.5f), 0.8f)
                }

                // Falling petals, fading over each animation cycle
                if (swayRoll % 10 == 0) {
                    // Runs only when swayRoll is a multiple of 10, so this check consumes no extra
                    // roll. Each of the two petals draws three values.
                    repeat(2) {
                        val dustAngle = rng.next()
                        val dustDist = rng.next() % 50 - 25
                        val dustX = x + dustDist + animState.driftX * 15f
                        // y grows with timeOffset at 30 px per unit, so petals fall down the
                        // screen because screen y grows downward.
                        val dustY = y + (rng.next() % 50 - 25) + animState.timeOffset * 30f
                        // % and * share precedence and bind left to right, so this reads 1 -
                        // (timeOffset % 1) * 0.5. At timeOffset 1.6 the fraction 0.6 gives 0.7.
                        // The petal fades from full to half opacity within each unit and snaps
                        // back at the next whole number.
                        val alpha = (1f - animState.timeOffset % 1f * 0.5f).coerceAtLeast(0.3f)
                        // Spins two full turns per unit of timeOffset, starting from a random roll
                        // taken as degrees.
                        drawSinglePetal(drawScope, Offset(dustX, dustY), size * 0.2f, toRadians(animState.timeOffset * 360f * 2f + dustAngle), layerColor.copy(alpha = layerColor.alpha * alpha))
                    }
                }
            }
        }
    }

    // ==================== Flower Renderers ====================

    private fun drawRichFlower(
        drawScope: DrawScope, center: Offset, size: Float, 
        petalCount: Int, color: Color, colorMed: Color, colorLight: Color
    ) {
        // With 5 petals the step is 2π/5 ≈ 1.257 rad (72°). Petals start at angle 0, which points
        // right.
        val angleStep = (2 * PI / petalCount).toFloat()
        
        // Colours alternate by index, so with an odd count the last and first petals, which are
        // neighbours, both use the full colour.
        repeat(petalCount) { idx ->
            val angle = idx * angleStep
            val petalLength = size
            
            // Main petal
            drawSinglePetal(drawScope, center, petalLength, angle, if (idx % 2 == 0) color else colorMed)
            
            // Inner petal detail
            val innerOffset = Offset(
                center.x + cos(angle) * petalLength * 0.7f,
                center.y + sin(angle) * petalLength * 0.7f
            )
            // A faint vein from the center to 70% of the petal length, at half the light colour's
            // alpha.
            drawScope.drawLine(
                colorLight.copy(alpha = colorLight.alpha * 0.5f),
                center, innerOffset, strokeWidth = 0.5f
            )
        }
        
        // Center
        drawScope.drawCircle(colorLight, size * 0.25f, center)
        // Drawn after the petals so the two-tone center covers their bases: a light ring of 0.25 *
        // size with a dark core of 0.15 * size.
        drawScope.drawCircle(color, size * 0.15f, center)
    }

    /**
     * Draws ten upright ovals centred on a circle of radius 0.65 * size, then a disk of 0.22 *
     * size on top. The ovals are not rotated toward their angle, and their 10 px width does not
     * scale with size.
     */
    private fun drawDaisy(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorLight: Color
    ) {
        // Daisy petals (ribbon-like)
        val petalCount = 10
        val angleStep = (2 * PI / petalCount).toFloat()
        
        repeat(petalCount) { idx ->
            val angle = idx * angleStep
            val petalTip = Offset(
                center.x + cos(angle) * size * 0.65f,
                center.y + sin(angle) * size * 0.65f
            )
            
            // Elongated petal
            drawScope.drawOval(
                colorLight,
                Offset(petalTip.x - 5f, petalTip.y - size * 0.35f),
                androidx.compose.ui.geometry.Size(10f, size * 0.7f)
            )
        }
        
        // Center disk
        drawScope.drawCircle(color, size * 0.22f, center)
    }

    /**
     * Strokes an outward spiral from radius 2, stepping 0.5 rad and 0.4 px each time until the
     * radius reaches size, then fills five petals. For size 30 the loop runs about 70 times and
     * turns about 35 rad, roughly 5.6 turns. A size of 2 or less adds no segments.
     */
    private fun drawRoseSpiral(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorLight: Color
    ) {
        // Spiral petals
        val spiralPath = Path().apply {
            var theta = 0f
            var r = 2f
            moveTo(center.x + 2f, center.y)
            while (r < size) {
                theta += 0.5f
                r += 0.4f
                val x = center.x + cos(theta) * r
                val y = center.y + sin(theta) * r
                lineTo(x, y)
            }
        }
        drawScope.drawPath(spiralPath, color, style = Stroke(1.4f))
        
        // Add outer petals
        repeat(5) { idx ->
            val angle = toRadians(idx * 72f)
            // Petals sit at 0°, 72° … 288°. Each runs from 0.4 * size out to a tip at 1.1 * size,
            // bulging through controls 0.4 rad either side at 0.9 * size. They are filled after
            // the stroke, so they hide the outer part of the spiral.
            val tip = Offset(
                center.x + cos(angle) * size * 1.1f,
                center.y + sin(angle) * size * 1.1f
            )
            val petal = Path().apply {
                moveTo(center.x + cos(angle) * size * 0.4f, center.y + sin(angle) * size * 0.4f)
                quadraticTo(
                    center.x + cos(angle - 0.4f) * size * 0.9f,
                    center.y + sin(angle - 0.4f) * size * 0.9f,
                    tip.x, tip.y
                )
                quadraticTo(
                    center.x + cos(angle + 0.4f) * size * 0.9f,
                    center.y + sin(angle + 0.4f) * size * 0.9f,
                    center.x + cos(angle) * size * 0.4f,
                    center.y + sin(angle) * size * 0.4f
                )
            }
            drawScope.drawPath(petal, colorLight)
        }
    }

    /**
     * Fills three cup-shaped petals shifted sideways by -0.175, 0 and +0.175 times size. Each
     * rises from 0.3 * size below center to size above it. The middle one is drawn last in the
     * full colour and covers the sides. A stem then runs from 0.3 * size to 1.2 * size below
     * center.
     */
    private fun drawTulip(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorMed: Color, colorLight: Color
    ) {
        // Tulip petals (3 curved petals)
        val halfSize = size * 0.5f
        repeat(3) { idx ->
            val xOffset = (idx - 1) * halfSize * 0.35f
            val petal = Path().apply {
                moveTo(center.x + xOffset, center.y + size * 0.3f)
                // The second cubic mirrors the first about the petal's vertical axis, so the
                // outline is symmetric and returns to its start point.
                cubicTo(
                    center.x + xOffset - halfSize * 0.5f, center.y,
                    center.x + xOffset - halfSize * 0.3f, center.y - size * 0.7f,
                    center.x + xOffset, center.y - size
                )
                cubicTo(
                    center.x + xOffset + halfSize * 0.3f, center.y - size * 0.7f,
                    center.x + xOffset + halfSize * 0.5f, center.y,
                    center.x + xOffset, center.y + size * 0.3f
                )
                close()
            }
            drawScope.drawPath(petal, if (idx == 1) color else colorMed)
        }
        
        // Stem
        drawScope.drawLine(
            colorLight,
            Offset(center.x, center.y + size * 0.3f),
            Offset(center.x, center.y + size * 1.2f),
            strokeWidth = 1.4f
        )
    }

    /**
     * Sixteen petals alternate between 0.95 * size at even indices and 0.8 * size at odd ones.
     * Indices 0, 3, 6, 9, 12 and 15 use the full colour, the rest the medium one. Two disks and
     * three rings of eight seeds follow.
     */
    private fun drawSunflower(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorMed: Color, colorLight: Color
    ) {
        // Large outer petals
        val petalCount = 16
        val angleStep = (2 * PI / petalCount).toFloat()
        
        repeat(petalCount) { idx ->
            val angle = idx * angleStep
            val petalLength = size * (0.8f + if (idx % 2 == 0) 0.15f else 0f)
            drawSinglePetal(drawScope, center, petalLength, angle, if (idx % 3 == 0) color else colorMed)
        }
        
        // Center disk
        drawScope.drawCircle(colorLight, size * 0.35f, center)
        drawScope.drawCircle(color, size * 0.25f, center)
        
        // Seed pattern in center
        repeat(3) { ring ->
            repeat(8) { i ->
                val angle = toRadians(i * 45f + (ring + 1) * 15f)
                // Ring radii are 0.08, 0.16 and 0.24 of size, all inside the 0.25 * size dark
                // disk. Each ring is turned a further 15° (15°, 30°, 45°), so seeds do not line up
                // radially.
                val r = size * 0.08f * (ring + 1)
                drawScope.drawCircle(colorLight, 1.2f, Offset(
                    center.x + cos(angle) * r,
                    center.y + sin(angle) * r
                ))
            }
        }
    }

    /**
     * Fills three petals at -90°, 30° and 150°. With screen y pointing down, -90° is straight up,
     * and that upper petal alone gets the full colour. A lip is then filled below the center, from
     * 0.1 to 0.5 * size down. A small dot covers the point where the petals meet.
     */
    private fun drawOrchid(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorMed: Color, colorLight: Color
    ) {
        // Orchid has 3 large petals
        repeat(3) { idx ->
            val angle = toRadians(idx * 120f - 90f)
            val petalLength = size * 0.8f
            val petalTip = Offset(
                center.x + cos(angle) * petalLength,
                center.y + sin(angle) * petalLength
            )
            // Controls ±0.6 rad wide at 0.8 of the length make these petals broader than
            // drawSinglePetal's ±0.4 rad lens.
            val petal = Path().apply {
                moveTo(center.x, center.y)
                quadraticTo(
                    center.x + cos(angle - 0.6f) * petalLength * 0.8f,
                    center.y + sin(angle - 0.6f) * petalLength * 0.8f,
                    petalTip.x, petalTip.y
                )
                quadraticTo(
                    center.x + cos(angle + 0.6f) * petalLength * 0.8f,
                    center.y + sin(angle + 0.6f) * petalLength * 0.8f,
                    center.x, center.y
                )
            }
            drawScope.drawPath(petal, if (idx == 0) color else colorMed)
            
            // Detail veins
            drawScope.drawLine(
                colorLight.copy(alpha = colorLight.alpha * 0.4f),
                center,
                petalTip,
                strokeWidth = 0.5f
            )
        }
        
        // Orchid lip (column)
        val lip = Path().apply {
            moveTo(center.x, center.y + size * 0.1f)
            cubicTo(
                center.x - size * 0.2f, center.y + size * 0.25f,
                center.x - size * 0.15f, center.y + size * 0.45f,
                center.x, center.y + size * 0.5f
            )
            cubicTo(
                center.x + size * 0.15f, center.y + size * 0.45f,
                center.x + size * 0.2f, center.y + size * 0.25f,
                center.x, center.y + size * 0.1f
            )
            close()
        }
        drawScope.drawPath(lip, colorLight)
        drawScope.drawCircle(colorMed, size * 0.06f, center)
    }

    /**
     * Six petals 60° apart alternate full and medium colour. Each reaches 0.9 * size, with
     * controls only ±0.25 rad wide for a narrow shape. Six stamens at 30° + 60° × i point into the
     * gaps between petals and end in a dot at 0.45 * size.
     */
    private fun drawLily(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorMed: Color, colorLight: Color
    ) {
        // Lily has 6 elongated petals
        val petalCount = 6
        val angleStep = (2 * PI / petalCount).toFloat()
        
        repeat(petalCount) { idx ->
            val angle = idx * angleStep
            val petalLength = size * 0.9f
            val petal = Path().apply {
                moveTo(center.x, center.y)
                quadraticTo(
                    center.x + cos(angle - 0.25f) * petalLength * 0.6f,
                    center.y + sin(angle - 0.25f) * petalLength * 0.6f,
                    center.x + cos(angle) * petalLength,
                    center.y + sin(angle) * petalLength
                )
                quadraticTo(
                    center.x + cos(angle + 0.25f) * petalLength * 0.6f,
                    center.y + sin(angle + 0.25f) * petalLength * 0.6f,
                    center.x, center.y
                )
            }
            drawScope.drawPath(petal, if (idx % 2 == 0) color else colorMed)
        }
        
        // Stamen
        repeat(6) { i ->
            val angle = toRadians(i * 60f + 30f)
            val stamenLength = size * 0.45f
            val stamenEnd = Offset(
                center.x + cos(angle) * stamenLength,
                center.y + sin(angle) * stamenLength
            )
            drawScope.drawLine(colorLight, center, stamenEnd, strokeWidth = 0.8f)
            drawScope.drawCircle(colorMed, 1.5f, stamenEnd)
        }
    }

    /**
     * Draws thin seed lines, each ending in a dot, then a center disk of 0.12 * size and a stem
     * leaning 3 px left down to 1.3 * size. The caller supplies its medium colour as color.
     */
    private fun drawDandelion(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorLight: Color
    ) {
        // Seed head with radiating seeds
        val seedCount = 14 + (center.x * 7).toInt() % 5
        // The seed count comes from the center's x, not from the generator. x = 100 gives 700 % 5
        // = 0, so 14 seeds; x = 101.3 gives 709 % 5 = 4, so 18. Because x includes drift, the
        // count can change between frames. A negative x gives a remainder from -4 to 0.
        repeat(seedCount) { i ->
            val angle = toRadians(i * 360f / seedCount)
            // Lengths cycle through 0.7, 0.8 and 0.9 of size by index.
            val seedLength = size * (0.7f + (i % 3) * 0.1f)
            val seedEnd = Offset(
                center.x + cos(angle) * seedLength,
                center.y + sin(angle) * seedLength
            )
            drawScope.drawLine(colorLight, center, seedEnd, strokeWidth = 0.5f)
            drawScope.drawCircle(colorLight, 1.5f, seedEnd)
        }
        
        // Center
        drawScope.drawCircle(color, size * 0.12f, center)
        
        // Stem
        drawScope.drawLine(color, Offset(center.x, center.y + size * 0.12f), 
            Offset(center.x - 3f, center.y + size * 1.3f), strokeWidth = 1.2f)
    }

    /**
     * Fills three nested closed shapes whose tips lie 0.8, 0.6 and about 0.4 * size above center.
     * They are drawn outer to inner so each smaller shape sits on top. The inner one reuses the
     * full colour at 80% alpha to stand apart from the medium middle layer.
     */
    private fun drawRoseBud(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorMed: Color
    ) {
        // Layered rose bud petals: outer, middle and inner
        val outerPath = Path().apply {
            moveTo(center.x - size * 0.3f, center.y + size * 0.4f)
            cubicTo(
                center.x - size * 0.5f, center.y,
                center.x - size * 0.4f, center.y - size * 0.6f,
                center.x, center.y - size * 0.8f
            )
            cubicTo(
                center.x + size * 0.4f, center.y - size * 0.6f,
                center.x + size * 0.5f, center.y,
                center.x + size * 0.3f, center.y + size * 0.4f
            )
            // The closing curve rises only to 0.2 * size below center, leaving a notch between the
            // outer shape's two bottom corners.
            cubicTo(
                center.x + size * 0.1f, center.y + size * 0.2f,
                center.x - size * 0.1f, center.y + size * 0.2f,
                center.x - size * 0.3f, center.y + size * 0.4f
            )
            close()
        }
        val middlePath = Path().apply {
            moveTo(center.x - size * 0.15f, center.y + size * 0.2f)
            cubicTo(
                center.x - size * 0.3f, center.y - size * 0.1f,
                center.x - size * 0.2f, center.y - size * 0.5f,
                center.x, center.y - size * 0.6f
            )
            cubicTo(
                center.x + size * 0.2f, center.y - size * 0.5f,
                center.x + size * 0.3f, center.y - size * 0.1f,
                center.x + size * 0.15f, center.y + size * 0.2f
            )
            close()
        }
        val innerPath = Path().apply {
            moveTo(center.x - size * 0.05f, center.y + size * 0.05f)
            cubicTo(
                center.x - size * 0.1f, center.y - size * 0.2f,
                center.x, center.y - size * 0.4f,
                center.x + size * 0.05f, center.y - size * 0.35f
            )
            cubicTo(
                center.x + size * 0.1f, center.y - size * 0.2f,
                center.x + size * 0.05f, center.y,
                center.x - size * 0.05f, center.y + size * 0.05f
            )
            close()
        }
        drawScope.drawPath(outerPath, color)
        drawScope.drawPath(middlePath, colorMed)
        drawScope.drawPath(innerPath, color.copy(alpha = color.alpha * 0.8f))
    }

    /**
     * Fills an upright oval 0.6 * size wide, spanning from size above center to 0.8 * size below.
     * Three tip petals reach 1.1 * size above center, just past the oval's top, and a stem runs
     * from 0.6 to 1.5 * size below.
     */
    private fun drawClosedBud(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorMed: Color, colorLight: Color
    ) {
        // Elongated bud
        drawScope.drawOval(color, Offset(center.x - size * 0.3f, center.y - size), 
            androidx.compose.ui.geometry.Size(size * 0.6f, size * 1.8f))
        
        // Bud tip petals
        repeat(3) { idx ->
            val offset = (idx - 1) * size
            // offset is -size, 0 or +size. Scaled by 0.15 at the tip, it fans the three tips to
            // center.x - 0.15 * size, center.x and center.x + 0.15 * size.
            val tip = Offset(center.x + offset * 0.15f, center.y - size * 1.1f)
            val tipPetal = Path().apply {
                moveTo(center.x + offset * 0.2f, center.y - size * 0.3f)
                quadraticTo(center.x + offset * 0.3f, center.y - size * 0.8f, tip.x, tip.y)
                quadraticTo(center.x + offset * 0.05f, center.y - size * 0.7f, 
                    center.x + offset * 0.1f, center.y - size * 0.3f)
            }
            drawScope.drawPath(tipPetal, colorMed)
        }
        
        // Stem
        drawScope.drawLine(colorLight, Offset(center.x, center.y + size * 0.6f),
            Offset(center.x, center.y + size * 1.5f), strokeWidth = 1.2f)
    }

    // ==================== Vegetation Renderers ====================

    private fun drawComplexStem(
        drawScope: DrawScope, base: Offset, size: Float,
        color: Color, colorMed: Color, colorLight: Color, rng: SimpleRng, swayAngle: Float
    ) {
        // Stem length is 40 px plus a roll mod 25, independent of size. It hangs downward from
        // base because it adds to y. Rolls drawn here (control point, leaf count, branch count,
        // one length per branch) shift the caller's later rolls.
        val stemHeight = 40f + rng.next() % 25
        // With the caller's swayAmount of at most 12 * driftMultiplier, the stem foot moves up to
        // 3.6 px per unit of multiplier.
        val swayOffset = swayAngle * 0.3f
        
        // Main stem (bezier curve)
        val controlX = base.x + (rng.next() % 8 - 4) + swayOffset
        val stemPath = Path().apply {
            moveTo(base.x, base.y)
            cubicTo(
                controlX - 3f, base.y + stemHeight * 0.3f,
                controlX + 3f, base.y + stemHeight * 0.6f,
                base.x - 2f + swayOffset, base.y + stemHeight
            )
        }
        drawScope.drawPath(stemPath, colorMed, style = Stroke(1.4f))
        
        // Leaves along stem
        val leafCount = 2 + rng.next() % 3
        // Leaf count is 2 plus a roll mod 3. Leaves sit at 0.2, 0.45, 0.7 and 0.95 of the height,
        // as far as the count reaches.
        repeat(leafCount) { i ->
            val leafY = base.y + stemHeight * (0.2f + i * 0.25f)
            val leafDirection = if (i % 2 == 0) 1f else -1f
            val leaf = Path().apply {
                // The attach point follows the sway by depth: a leaf at 0.45 of the height shifts
                // by 0.45 * swayOffset. Each leaf is a thin triangle 4 px wide, alternating sides
                // by index.
                moveTo(base.x + (leafY - base.y) * swayOffset / stemHeight, leafY)
                lineTo(base.x + (leafY - base.y) * swayOffset / stemHeight + leafDirection * 4f, leafY - 2f)
                lineTo(base.x + (leafY - base.y) * swayOffset / stemHeight, leafY - 1f)
            }
            drawScope.drawPath(leaf, colorMed)
        }
        
        // Small side branches
        val branchCount = 2 + rng.next() % 2
        // Branches sit at 0.3, 0.55 and possibly 0.8 of the stem height, alternate right and left,
        // and slope 45° downward. Unlike leaves, they start at base.x without the sway shift.
        repeat(branchCount) { b ->
            val branchY = base.y + stemHeight * (0.3f + b * 0.25f)
            val direction = if (b % 2 == 0) 1f else -1f
            val branchAngle = toRadians(45f)
            val branchLength = 10f + rng.next() % 5
            val branchEnd = Offset(
                base.x + cos(branchAngle) * branchLength * direction,
                branchY + sin(branchAngle) * branchLength
            )
            // Both quadratics share the same endpoints, with controls displaced by ±2 px and ±3
            // px, so the branch fills as a thin sliver rather than a line.
            val branchPath = Path().apply {
                moveTo(base.x, branchY)
                quadraticTo(base.x + cos(branchAngle) * branchLength * 0.5f * direction - 2f,
                    branchY + sin(branchAngle) * branchLength * 0.5f - 3f, branchEnd.x, branchEnd.y)
                quadraticTo(base.x + cos(branchAngle) * branchLength * 0.5f * direction + 2f,
                    branchY + sin(branchAngle) * branchLength * 0.5f + 3f, base.x, branchY)
            }
            drawScope.drawPath(branchPath, colorLight)
        }
    }

    /**
     * Builds a wing for side -1 and for side 1, mirroring every x offset, and fills it. A
     * medium-colour patch is then laid over its lower part. Body and two antennae are drawn last.
     * The caller passes 12 * layer scale as size.
     */
    private fun drawButterfly(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorMed: Color
    ) {
        // Two wings (simplified butterfly)
        listOf(-1f, 1f).forEach { side ->
            val wingPath = Path().apply {
                moveTo(center.x, center.y)
                // Upper wing
                cubicTo(
                    center.x + side * size * 0.8f, center.y - size * 0.6f,
                    center.x + side * size * 1.2f, center.y - size * 0.3f,
                    center.x + side * size * 0.9f, center.y + size * 0.1f
                )
                // Lower wing
                cubicTo(
                    center.x + side * size * 0.6f, center.y + size * 0.2f,
                    center.x + side * size * 0.2f, center.y + size * 0.1f,
                    center.x, center.y
                )
                close()
            }
            drawScope.drawPath(wingPath, color)
            
            // Wing detail
            val detailPath = Path().apply {
                moveTo(center.x, center.y + size * 0.1f)
                cubicTo(
                    center.x + side * size * 0.5f, center.y + size * 0.1f,
                    center.x + side * size * 0.7f, center.y + size * 0.4f,
                    center.x + side * size * 0.4f, center.y + size * 0.5f
                )
                cubicTo(
                    center.x + side * size * 0.2f, center.y + size * 0.4f,
                    center.x, center.y + size * 0.2f,
                    center.x, center.y + size * 0.1f
                )
                close()
            }
            drawScope.drawPath(detailPath, colorMed)
        }
        
        // Body
        drawScope.drawLine(color, Offset(center.x, center.y - size * 0.3f),
            Offset(center.x, center.y + size * 0.4f), strokeWidth = 1.2f)
        
        // Antennae
        drawScope.drawLine(colorMed, Offset(center.x, center.y - size * 0.3f),
            Offset(center.x - size * 0.2f, center.y - size * 0.6f), strokeWidth = 0.6f)
        drawScope.drawLine(colorMed, Offset(center.x, center.y - size * 0.3f),
            Offset(center.x + size * 0.2f, center.y - size * 0.6f), strokeWidth = 0.6f)
    }

    /**
     * Fills a body oval 2 * size wide and 1.2 * size tall, centred on center. Three light stripes
     * cross it at -0.5, -0.05 and +0.4 * size. Two open wing arcs are then stroked above the body
     * at 30% of the light colour's alpha.
     */
    private fun drawBee(
        drawScope: DrawScope, center: Offset, size: Float,
        color: Color, colorLight: Color
    ) {
        // Body
        drawScope.drawOval(color, Offset(center.x - size, center.y - size * 0.6f),
            androidx.compose.ui.geometry.Size(size * 2f, size * 1.2f))
        
        // Stripes
        repeat(3) { i ->
            val stripeX = center.x - size * 0.5f + i * size * 0.45f
            drawScope.drawLine(colorLight, Offset(stripeX, center.y - size * 0.4f),
                Offset(stripeX, center.y + size * 0.4f), strokeWidth = 1f)
        }
        
        // Wings
        listOf(-1f, 1f).forEach { side ->
            val wingPath = Path().apply {
                moveTo(center.x, center.y - size * 0.3f)
                quadraticTo(center.x + side * size * 0.6f, center.y - size * 1.2f,
                    center.x + side * size * 0.3f, center.y - size * 0.3f)
            }
            drawScope.drawPath(wingPath, colorLight.copy(alpha = colorLight.alpha * 0.3f), style = Stroke(0.8f))
        }
    }

    // ==================== Helper Functions ====================

    private fun drawSinglePetal(
        drawScope: DrawScope, center: Offset, length: Float,
        angle: Float, color: Color
    ) {
        // angle is in radians: 0 points right, and positive angles turn clockwise on screen
        // because y grows downward. For length 20 and angle 0, the tip lies 20 px right of center
        // and the controls sit at about (12.9, ±5.5), giving a pointed lens.
        val tip = Offset(center.x + cos(angle) * length, center.y + sin(angle) * length)
        val petal = Path().apply {
            moveTo(center.x, center.y)
            quadraticTo(
                center.x + cos(angle - 0.4f) * length * 0.7f,
                center.y + sin(angle - 0.4f) * length * 0.7f,
                tip.x, tip.y
            )
            quadraticTo(
                center.x + cos(angle + 0.4f) * length * 0.7f,
                center.y + sin(angle + 0.4f) * length * 0.7f,
                center.x, center.y
            )
            close()
        }
        drawScope.drawPath(petal, color)
    }
}
