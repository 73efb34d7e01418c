/*
 * Fills the canvas with layered foliage. For each depth layer it scatters jittered grid points
 * and, at each point, picks a leaf shape, size and rotation from a number stream for that layer.
 * It then shifts the leaf by parallax drift, wind, sway, pulse and an occasional falling path
 * taken from the animation state, and may add branches, mushrooms, acorns, tendrils, berries and
 * pollen. The private helpers each build one shape around a center point from paths, lines, ovals
 * and circles. The branch and tendril helpers draw from the same stream as the caller, so the
 * order and count of next() calls decide every later leaf's looks.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI

/**
 * Leaves pattern drawer
 */
object LeavesDrawer : PatternDrawer {
    /**
     * Layers are painted in DEPTH_LAYERS index order, so each later layer covers the earlier ones.
     * Within a leaf, the shape is drawn first and its companions after it, so companions sit on
     * top.
     */
    override fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState
    ) {
        // Draw each depth layer
        for (layerIndex in DEPTH_LAYERS.indices) {
            val layer = DEPTH_LAYERS[layerIndex]
            // The grid pitch in pixels, passed to the position generator. It is reused below to
            // lift falling leaves by 0.3 of a cell.
            val spacing = 200f
            val jitterFactor = 0.4f
            
            // Positions come from their own stream, whose seed depends only on the layer index.
            // Per-leaf attributes use the separate `variety` stream further down.
            val rng = pseudoRandom(layerIndex * 17 + 31)
            val gridPositions = generateJitteredPositions(size.width, size.height, spacing, jitterFactor, rng)
            
            // Layer-specific color
            val layerColor = color.copy(alpha = color.alpha * layer.alphaMultiplier)
            // All three tones are dimmed by the same layer factor. For example, a colour alpha of
            // 0.6 with alphaMultiplier 0.5 gives 0.3.
            val layerMed = colorMed.copy(alpha = colorMed.alpha * layer.alphaMultiplier)
            val layerLight = colorLight.copy(alpha = colorLight.alpha * layer.alphaMultiplier)

            // Every per-leaf choice and every companion reads from this one stream in a fixed
            // order. Adding, removing or reordering a next() call shifts the values of all leaves
            // drawn after it in this layer.
            val variety = pseudoRandom(layerIndex * 37 + 31)
            
            gridPositions.forEach { (bx, by) ->
                var x = bx
                var y = by
                val seed = variety.next()
                
                // Parallax drift
                x += animState.driftX * 20f * layer.driftMultiplier
                // Parallax scales the drift by 20 px horizontally and 15 px vertically, then by
                // the layer's driftMultiplier, so layers with a larger multiplier slide further.
                y += animState.driftY * 15f * layer.driftMultiplier
                
                // Wind effect
                val windX = kotlin.math.sin((animState.timeOffset * 4 * PI + seed).toFloat()) * 15f
                // The seed offsets the sine phase so neighbouring leaves do not sway in unison.
                // The swing stays within ±15 px.
                x += windX
                
                // Gentle sway/rotation
                val swayAngle = kotlin.math.sin((animState.timeOffset * 2 * PI * ((seed % 3) + 2)).toFloat()) * 15f * layer.driftMultiplier
                
                // Falling effect (occasional)
                val isFalling = (seed % 12) == 0
                // The falling cycle wraps over the canvas height plus 200 px of headroom.
                val heightLimit = size.height + 200f
                var fallSpin = 0f
                
                // Roughly one seed in twelve falls. For such a leaf the grid y is replaced by a
                // wrapped, time-driven position, and the spin adds 720 per unit of timeOffset to
                // the rotation.
                if (isFalling) {
                    // Worked example: with height 1000 (so heightLimit 1200), timeOffset 0.5 and y
                    // 300, progress is (40 + 300) % 1200 = 340. The drawn y is then 340 − 60 =
                    // 280.
                    val progress = (animState.timeOffset * 80f + y) % heightLimit
                    y = progress - spacing * 0.3f
                    fallSpin = animState.timeOffset * 720f
                }
                
                // Pulse-driven sway
                val pulseSway = animState.pulse * 5f * kotlin.math.sin(seed + animState.timeOffset * 8f * PI.toFloat()) * layer.driftMultiplier
                
                // Leaf variation
                val leafVariation = variety.next() % 8
                // This test and the size below each take a fresh draw. A one-in-eight hit picks
                // the larger base of 80 + 0..39; otherwise the base is 55 + 0..39. With a draw of
                // 13 and scale 1 the size is 68.
                val sz = if (variety.next() % 8 == 0) {
                    (80f + (variety.next() % 40)) * layer.scale
                } else {
                    (55f + (variety.next() % 40)) * layer.scale
                }
                // Rotation is in degrees, since helpers convert it with toRadians. It is a random
                // base plus sway, pulse sway and, for falling leaves, spin.
                val finalRotation = (variety.next() % 360) + swayAngle + pulseSway + fallSpin
                
                // Leaf type selection
                when (leafVariation) {
                    // Each shape scales the shared size by its own factor. A size of 68 becomes
                    // 47.6 for the maple leaf (0.7) and 74.8 for the fern (1.1).
                    0 -> drawDetailedLeaf(Offset(x, y), sz, layerColor, layerMed, layerLight, finalRotation)
                    1 -> drawOvalLeaf(Offset(x, y), sz * 0.8f, layerMed, layerLight, finalRotation)
                    2 -> drawMapleLeaf(Offset(x, y), sz * 0.7f, layerColor, layerLight, finalRotation)
                    3 -> drawFernFrond(Offset(x, y), sz * 1.1f, layerMed, layerLight, finalRotation)
                    4 -> drawCompoundLeaf(Offset(x, y), sz * 0.9f, layerColor, layerMed, finalRotation)
                    5 -> drawHeartLeaf(Offset(x, y), sz * 0.75f, layerMed, layerLight, finalRotation)
                    // Any leafVariation other than 0–6 falls through to the ginkgo branch.
                    6 -> drawOakLeaf(Offset(x, y), sz * 0.8f, layerColor, layerMed, layerLight, finalRotation)
                    else -> drawGinkgoLeaf(Offset(x, y), sz * 0.75f, layerMed, layerLight, finalRotation)
                }
                
                // ENRICHMENT LAYER
                // Branch companion
                if ((variety.next() % 5) == 0) {
                    // The branch helper receives `variety` itself and pulls further values from
                    // it.
                    drawBranch(Offset(x, y), sz, layerMed, layerLight, variety)
                }
                
                // Mushroom companion
                if ((variety.next() % 12) == 0) {
                    // The mushroom sits half a leaf size below the leaf center, at a quarter of
                    // the leaf size. For example, a leaf of 68 gives a mushroom of 17, placed 34
                    // px lower.
                    val mushroomY = y + sz * 0.5f
                    // The draw modulo 30, minus 15, spreads the mushroom horizontally around the
                    // leaf's x.
                    val mushroomX = x + (variety.next() % 30) - 15f
                    drawMushroom(Offset(mushroomX, mushroomY), sz * 0.25f, layerMed, layerLight)
                }
                
                // Acorn companion
                if ((variety.next() % 10) == 0) {
                    val acornX = x + (variety.next() % 25) - 12f
                    val acornY = y + (variety.next() % 20) - 10f
                    // The acorn is 0.12 of the leaf size, so a leaf of 68 gives an acorn of about
                    // 8.2.
                    drawAcorn(Offset(acornX, acornY), sz * 0.12f, layerColor, layerLight)
                }
                
                // Enriched tendril
                if ((variety.next() % 4) == 0) {
                    // A tendril runs 45 px plus 0..34 px, in a random direction taken from a
                    // degree draw.
                    val tendrilLength = 45f + (variety.next() % 35)
                    val tendrilAngle = toRadians((variety.next() % 360).toFloat())
                    // Like the branch helper, this call consumes values from `variety`.
                    drawEnrichedTendril(Offset(x, y), tendrilLength, tendrilAngle, layerLight, layerColor, variety)
                }
                
                // Berry cluster
                if ((variety.next() % 5) == 0) {
                    val clusterX = x + (variety.next() % 20) - 10f
                    val clusterY = y + (variety.next() % 20) - 10f
                    // A cluster has 4 plus the draw modulo 3 berries. Each berry is jittered
                    // around the cluster point and sized (5 plus the draw modulo 3) × layer.scale.
                    val berryCount = 4 + (variety.next() % 3)
                    
                    for (b in 0 until berryCount) {
                        val berryX = clusterX + (variety.next() % 12) - 6f
                        val berryY = clusterY + (variety.next() % 12) - 6f
                        // The highlight drawn below is offset up and to the left by a quarter
                        // radius, at 35% of the radius.
                        val berryRadius = (5f + (variety.next() % 3)) * layer.scale
                        
                        // Berry body
                        drawCircle(
                            color = layerColor,
                            radius = berryRadius,
                            center = Offset(berryX, berryY)
                        )
                        // Berry highlight
                        drawCircle(
                            color = layerLight,
                            radius = berryRadius * 0.35f,
                            center = Offset(berryX - berryRadius * 0.25f, berryY - berryRadius * 0.25f)
                        )
                    }
                }
                
                // Pollen particles
                if ((variety.next() % 6) == 0) {
                    val pollenX = x + (variety.next() % 40) - 20f
                    val pollenY = y + (variety.next() % 40) - 20f
                    // A pollen puff has 8 plus the draw modulo 5 specks, each within 8 px of the
                    // puff center.
                    val particleCount = 8 + (variety.next() % 5)
                    
                    for (p in 0 until particleCount) {
                        val particleX = pollenX + (variety.next() % 16) - 8f
                        val particleY = pollenY + (variety.next() % 16) - 8f
                        // The radius takes one of the steps 1.5, 2 or 2.5 from the draw modulo 3,
                        // times layer.scale. Specks are drawn at 40% of the light tone's alpha.
                        val particleRadius = (1.5f + (variety.next() % 3) * 0.5f) * layer.scale
                        drawCircle(
                            color = layerLight.copy(alpha = layerLight.alpha * 0.4f),
                            radius = particleRadius,
                            center = Offset(particleX, particleY)
                        )
                    }
                }
            }
        }
    }

    /**
     * Draws a pointed oval leaf that is symmetric about the vertical line through center, with
     * tips at y − sz and y + sz. It adds a lighter wash on the lower part and a midrib with six
     * pairs of side veins.
     */
    private fun DrawScope.drawDetailedLeaf(center: Offset, sz: Float, color: Color, colorMed: Color, colorLight: Color, rotation: Float) {
        // Main leaf shape
        val leafPath = Path().apply {
            moveTo(center.x, center.y - sz)
            // The right-hand curve bulges out to 0.7 sz; the next curve mirrors it on the left
            // back to the top tip.
            cubicTo(center.x + sz * 0.7f, center.y - sz * 0.5f, center.x + sz * 0.7f, center.y + sz * 0.4f, center.x, center.y + sz)
            cubicTo(center.x - sz * 0.7f, center.y + sz * 0.4f, center.x - sz * 0.7f, center.y - sz * 0.5f, center.x, center.y - sz)
            close()
        }
        drawPath(leafPath, color)
        
        // Highlight
        val highlightPath = Path().apply {
            // The highlight is a smaller teardrop spanning from 0.3 sz below center down to the
            // bottom tip, at half the light tone's alpha.
            moveTo(center.x, center.y + sz * 0.3f)
            cubicTo(center.x + sz * 0.4f, center.y + sz * 0.5f, center.x + sz * 0.2f, center.y + sz * 0.8f, center.x, center.y + sz)
            cubicTo(center.x - sz * 0.2f, center.y + sz * 0.8f, center.x - sz * 0.4f, center.y + sz * 0.5f, center.x, center.y + sz * 0.3f)
            close()
        }
        drawPath(highlightPath, colorLight.copy(alpha = colorLight.alpha * 0.5f))
        
        // Veins
        drawLine(colorMed, Offset(center.x, center.y - sz * 0.85f), Offset(center.x, center.y + sz * 0.85f), 1.5f)
        for (v in 1 until 7) {
            // Side veins start 0.38 sz above center at v = 1 and end 0.72 sz below it at v = 6.
            // Their reach shrinks from 0.5 sz to 0.25 sz, and each rises by 0.12 sz toward its
            // tip.
            val yy = center.y - sz * 0.6f + v * sz * 0.22f
            val side = sz * (0.55f - v * 0.05f)
            drawLine(colorMed, Offset(center.x, yy), Offset(center.x + side, yy - sz * 0.12f), 0.8f)
            drawLine(colorMed, Offset(center.x, yy), Offset(center.x - side, yy - sz * 0.12f), 0.8f)
        }
    }

    /**
     * Draws a vertical ellipse 0.8 sz wide and 2 sz tall centered on center, with a light midrib,
     * four pairs of side veins and a stem extending above the top.
     */
    private fun DrawScope.drawOvalLeaf(center: Offset, sz: Float, color: Color, colorLight: Color, rotation: Float) {
        drawOval(
            color = color,
            topLeft = Offset(center.x - sz * 0.4f, center.y - sz),
            size = androidx.compose.ui.geometry.Size(sz * 0.8f, sz * 2f)
        )
        // Center vein
        drawLine(colorLight, Offset(center.x, center.y - sz * 0.85f), Offset(center.x, center.y + sz * 0.85f), 1.5f)
        // Side veins
        for (v in 1 until 5) {
            // The four veins sit at −0.2, 0.1, 0.4 and 0.7 sz from center, with reach falling from
            // 0.26 sz to 0.14 sz.
            val yy = center.y - sz * 0.5f + v * sz * 0.3f
            val side = sz * (0.3f - v * 0.04f)
            drawLine(colorLight, Offset(center.x, yy), Offset(center.x + side, yy - sz * 0.1f), 0.8f)
            drawLine(colorLight, Offset(center.x, yy), Offset(center.x - side, yy - sz * 0.1f), 0.8f)
        }
        // Stem
        drawLine(color, Offset(center.x, center.y - sz), Offset(center.x, center.y - sz * 1.3f), 1.2f)
    }

    /**
     * Traces a twelve-point star-like outline that is mirrored about the vertical axis. The top
     * tip is at −1.2 sz, the side points reach ±0.9 sz and the bottom notch is at 0.8 sz, where
     * the stem begins.
     */
    private fun DrawScope.drawMapleLeaf(center: Offset, sz: Float, color: Color, colorLight: Color, rotation: Float) {
        val mapleLeafPath = Path().apply {
            moveTo(center.x, center.y - sz * 1.2f)
            lineTo(center.x + sz * 0.3f, center.y - sz * 0.6f)
            lineTo(center.x + sz * 0.9f, center.y - sz * 0.5f)
            lineTo(center.x + sz * 0.5f, center.y - sz * 0.1f)
            lineTo(center.x + sz * 0.7f, center.y + sz * 0.4f)
            lineTo(center.x + sz * 0.2f, center.y + sz * 0.3f)
            lineTo(center.x, center.y + sz * 0.8f)
            lineTo(center.x - sz * 0.2f, center.y + sz * 0.3f)
            lineTo(center.x - sz * 0.7f, center.y + sz * 0.4f)
            lineTo(center.x - sz * 0.5f, center.y - sz * 0.1f)
            lineTo(center.x - sz * 0.9f, center.y - sz * 0.5f)
            lineTo(center.x - sz * 0.3f, center.y - sz * 0.6f)
            close()
        }
        drawPath(mapleLeafPath, color)
        
        // Veins
        drawLine(colorLight, Offset(center.x, center.y - sz * 1.1f), Offset(center.x, center.y + sz * 0.7f), 1.5f)
        // The two side veins start 0.2 sz above center and run to the side points at about ±0.7
        // sz.
        drawLine(colorLight, Offset(center.x, center.y - sz * 0.2f), Offset(center.x + sz * 0.7f, center.y - sz * 0.4f), 0.8f)
        drawLine(colorLight, Offset(center.x, center.y - sz * 0.2f), Offset(center.x - sz * 0.7f, center.y - sz * 0.4f), 0.8f)
        
        // Stem
        drawLine(colorLight, Offset(center.x, center.y + sz * 0.8f), Offset(center.x, center.y + sz * 1.3f), 1.4f)
    }

    /**
     * Unlike the vertically laid-out leaves, the fern lays its stem along the rotation angle, with
     * length sz starting at center.
     */
    private fun DrawScope.drawFernFrond(center: Offset, sz: Float, color: Color, colorLight: Color, rotation: Float) {
        val angleRad = toRadians(rotation)
        val endX = center.x + kotlin.math.cos(angleRad) * sz
        val endY = center.y + kotlin.math.sin(angleRad) * sz
        
        // Main stem
        drawLine(color, center, Offset(endX, endY), 1.5f)
        
        // Leaflets on both sides
        val leafletCount = 8
        for (l in 1..leafletCount) {
            // The eight leaflets sit at t = l / 9 along the stem, so neither end of the stem
            // carries one.
            val t = l.toFloat() / (leafletCount + 1)
            val x = center.x + (endX - center.x) * t
            val y = center.y + (endY - center.y) * t
            
            val perpAngle = angleRad + PI.toFloat() / 2f
            // Leaflets shorten toward the tip: about 0.33 sz at t = 1/9 and about 0.19 sz at t =
            // 8/9.
            val leafletLen = sz * 0.35f * (1f - t * 0.5f)
            
            // side = −1 and 1 flip the perpendicular, putting one leaflet on each side of the
            // stem.
            listOf(-1f, 1f).forEach { side ->
                val ex = x + kotlin.math.cos(perpAngle) * leafletLen * side
                val ey = y + kotlin.math.sin(perpAngle) * leafletLen * side
                drawLine(colorLight, Offset(x, y), Offset(ex, ey), 1.0f)
                
                // Mini leaflets
                val mx = (x + ex) / 2
                val my = (y + ey) / 2
                val midLen = leafletLen * 0.4f
                // Each mini leaflet starts at the leaflet's midpoint, is 0.4 of its length, and is
                // turned by 0.5 rad with the sign of the side. It is drawn at 60% of the light
                // tone's alpha.
                val mEx = mx + kotlin.math.cos(perpAngle + 0.5f * side) * midLen * side
                val mEy = my + kotlin.math.sin(perpAngle + 0.5f * side) * midLen * side
                drawLine(colorLight.copy(alpha = colorLight.alpha * 0.6f), Offset(mx, my), Offset(mEx, mEy), 0.6f)
            }
        }
    }

    /**
     * Builds a stem of length sz along the rotation angle, carrying five pairs of lens-shaped
     * leaflets, each with a midrib.
     */
    private fun DrawScope.drawCompoundLeaf(center: Offset, sz: Float, color: Color, colorMed: Color, rotation: Float) {
        val angleRad = toRadians(rotation)
        
        // Central stem
        val stemEnd = Offset(
            center.x + kotlin.math.cos(angleRad) * sz,
            center.y + kotlin.math.sin(angleRad) * sz
        )
        drawLine(colorMed, center, stemEnd, 1.5f)
        
        // Leaflets
        val count = 5
        for (i in 1..count) {
            // Leaflets sit at t = i / 6 and shrink from about 0.24 sz to 0.19 sz as t grows.
            val t = i.toFloat() / (count + 1)
            val x = center.x + (stemEnd.x - center.x) * t
            val y = center.y + (stemEnd.y - center.y) * t
            
            val perpAngle = angleRad + PI.toFloat() / 2f
            val leafletLen = sz * 0.25f * (1f - t * 0.3f)
            
            listOf(-1f, 1f).forEach { side ->
                val lx = x + kotlin.math.cos(perpAngle) * leafletLen * 1.5f * side
                // Each leaflet tip lies 1.5 leaflet lengths out along the perpendicular.
                val ly = y + kotlin.math.sin(perpAngle) * leafletLen * 1.5f * side
                
                val leafletPath = Path().apply {
                    moveTo(x, y)
                    // The two quadratic curves share a perpendicular reach but have control points
                    // shifted ±0.3 leaflet lengths along the stem. The outward and return curves
                    // therefore form a closed lens that ends back at the stem point.
                    quadraticTo(
                        x + kotlin.math.cos(perpAngle) * leafletLen * side + kotlin.math.cos(angleRad) * leafletLen * 0.3f,
                        y + kotlin.math.sin(perpAngle) * leafletLen * side + kotlin.math.sin(angleRad) * leafletLen * 0.3f,
                        lx, ly
                    )
                    quadraticTo(
                        x + kotlin.math.cos(perpAngle) * leafletLen * side - kotlin.math.cos(angleRad) * leafletLen * 0.3f,
                        y + kotlin.math.sin(perpAngle) * leafletLen * side - kotlin.math.sin(angleRad) * leafletLen * 0.3f,
                        x, y
                    )
                }
                drawPath(leafletPath, color)
                drawLine(colorMed, Offset(x, y), Offset(lx, ly), 0.6f)
            }
        }
    }

    /**
     * Draws a heart shape with its point at 0.8 sz below center and its notch at 0.3 sz above it,
     * plus a light midrib and four pairs of side veins.
     */
    private fun DrawScope.drawHeartLeaf(center: Offset, sz: Float, color: Color, colorLight: Color, rotation: Float) {
        val heartPath = Path().apply {
            moveTo(center.x, center.y + sz * 0.8f)
            cubicTo(center.x - sz * 0.9f, center.y + sz * 0.2f, center.x - sz * 0.7f, center.y - sz * 0.6f, center.x, center.y - sz * 0.3f)
            cubicTo(center.x + sz * 0.7f, center.y - sz * 0.6f, center.x + sz * 0.9f, center.y + sz * 0.2f, center.x, center.y + sz * 0.8f)
            close()
        }
        drawPath(heartPath, color)
        
        // Vein
        drawLine(colorLight, Offset(center.x, center.y - sz * 0.2f), Offset(center.x, center.y + sz * 0.7f), 1.5f)
        for (v in 1 until 5) {
            // The veins sit at 0.1, 0.3, 0.5 and 0.7 sz below center, with reach falling from 0.42
            // sz to 0.18 sz.
            val yy = center.y - sz * 0.1f + v * sz * 0.2f
            val side = sz * (0.5f - v * 0.08f)
            drawLine(colorLight, Offset(center.x, yy), Offset(center.x + side, yy - sz * 0.1f), 0.8f)
            drawLine(colorLight, Offset(center.x, yy), Offset(center.x - side, yy - sz * 0.1f), 0.8f)
        }
    }

    /**
     * Draws a lobed outline from ten cubic segments. The first five climb the right side through
     * lobe tips at x offsets of 0.55, 0.55, 0.6 and 0.45 sz up to the top at −0.9 sz. The last
     * five mirror them down the left side back to the base at 0.9 sz.
     */
    private fun DrawScope.drawOakLeaf(center: Offset, sz: Float, color: Color, colorMed: Color, colorLight: Color, rotation: Float) {
        val oakPath = Path().apply {
            moveTo(center.x, center.y + sz * 0.9f)
            cubicTo(center.x + sz * 0.15f, center.y + sz * 0.6f, center.x + sz * 0.5f, center.y + sz * 0.55f, center.x + sz * 0.55f, center.y + sz * 0.4f)
            cubicTo(center.x + sz * 0.3f, center.y + sz * 0.35f, center.x + sz * 0.25f, center.y + sz * 0.25f, center.x + sz * 0.55f, center.y + sz * 0.1f)
            cubicTo(center.x + sz * 0.35f, center.y + sz * 0.05f, center.x + sz * 0.3f, center.y - sz * 0.1f, center.x + sz * 0.6f, center.y - sz * 0.2f)
            cubicTo(center.x + sz * 0.35f, center.y - sz * 0.25f, center.x + sz * 0.25f, center.y - sz * 0.4f, center.x + sz * 0.45f, center.y - sz * 0.55f)
            cubicTo(center.x + sz * 0.2f, center.y - sz * 0.6f, center.x + sz * 0.1f, center.y - sz * 0.75f, center.x, center.y - sz * 0.9f)
            cubicTo(center.x - sz * 0.1f, center.y - sz * 0.75f, center.x - sz * 0.2f, center.y - sz * 0.6f, center.x - sz * 0.45f, center.y - sz * 0.55f)
            cubicTo(center.x - sz * 0.25f, center.y - sz * 0.4f, center.x - sz * 0.35f, center.y - sz * 0.25f, center.x - sz * 0.6f, center.y - sz * 0.2f)
            cubicTo(center.x - sz * 0.3f, center.y - sz * 0.1f, center.x - sz * 0.35f, center.y + sz * 0.05f, center.x - sz * 0.55f, center.y + sz * 0.1f)
            cubicTo(center.x - sz * 0.25f, center.y + sz * 0.25f, center.x - sz * 0.3f, center.y + sz * 0.35f, center.x - sz * 0.55f, center.y + sz * 0.4f)
            cubicTo(center.x - sz * 0.5f, center.y + sz * 0.55f, center.x - sz * 0.15f, center.y + sz * 0.6f, center.x, center.y + sz * 0.9f)
            close()
        }
        drawPath(oakPath, color)
        
        // Central vein
        drawLine(colorMed, Offset(center.x, center.y - sz * 0.85f), Offset(center.x, center.y + sz * 0.85f), 1.5f)
        
        // Side veins
        for (v in 0 until 4) {
            // Side veins sit at 0.35, 0.1, −0.15 and −0.4 sz. Their reach grows from 0.45 sz to
            // 0.54 sz, roughly pointing at the lobes.
            val yy = center.y + (0.35f - v * 0.25f) * sz
            val side = sz * (0.45f + v * 0.03f)
            drawLine(colorMed, Offset(center.x, yy), Offset(center.x + side, yy - sz * 0.06f), 0.8f)
            drawLine(colorMed, Offset(center.x, yy), Offset(center.x - side, yy - sz * 0.06f), 0.8f)
        }
    }

    /**
     * Draws a fan with its base at 0.6 sz below center and a central notch at 0.6 sz above it,
     * eight radiating veins and a short stem below the base.
     */
    private fun DrawScope.drawGinkgoLeaf(center: Offset, sz: Float, color: Color, colorLight: Color, rotation: Float) {
        // Fan shape
        val ginkgoPath = Path().apply {
            moveTo(center.x, center.y + sz * 0.6f)
            // Each side sweeps out to ±0.65 sz at 0.7 sz above center. The upper curves peak near
            // 0.95 sz before dipping into the notch.
            cubicTo(center.x - sz * 0.1f, center.y + sz * 0.2f, center.x - sz * 0.7f, center.y - sz * 0.3f, center.x - sz * 0.65f, center.y - sz * 0.7f)
            cubicTo(center.x - sz * 0.5f, center.y - sz * 0.95f, center.x - sz * 0.15f, center.y - sz * 0.95f, center.x, center.y - sz * 0.6f)
            cubicTo(center.x + sz * 0.15f, center.y - sz * 0.95f, center.x + sz * 0.5f, center.y - sz * 0.95f, center.x + sz * 0.65f, center.y - sz * 0.7f)
            cubicTo(center.x + sz * 0.7f, center.y - sz * 0.3f, center.x + sz * 0.1f, center.y + sz * 0.2f, center.x, center.y + sz * 0.6f)
            close()
        }
        drawPath(ginkgoPath, color)
        
        // Radiating veins
        val veinCount = 8
        for (v in 0 until veinCount) {
            // Veins fan evenly around upward (-90 degrees), from -140 to -40 degrees, so all stay
            // inside the fan, all from a point 0.2 sz below center. Veins 2..5 are 0.15 sz longer.
            val startAngle = toRadians(-140f + v * (100f / (veinCount - 1)))
            val veinLen = sz * (0.6f + (if (v in 2..5) 0.15f else 0f))
            val endX = center.x + kotlin.math.cos(startAngle) * veinLen
            val endY = center.y + sz * 0.2f + kotlin.math.sin(startAngle) * veinLen
            drawLine(colorLight, Offset(center.x, center.y + sz * 0.2f), Offset(endX, endY), 0.7f)
        }
        
        // Stem
        drawLine(colorLight, Offset(center.x, center.y + sz * 0.6f), Offset(center.x, center.y + sz * 0.9f), 1.4f)
    }

    /**
     * Draws a twig of 40 to 79 px in a random direction. It is not scaled by sz. Its three draws
     * from rng, and possibly a fourth for the bud count, advance the caller's stream.
     */
    private fun DrawScope.drawBranch(center: Offset, sz: Float, colorMed: Color, colorLight: Color, rng: SimpleRng) {
        val branchLen = 40f + (rng.next() % 40)
        val branchAngle = toRadians((rng.next() % 360).toFloat())
        val endX = center.x + kotlin.math.cos(branchAngle) * branchLen
        val endY = center.y + kotlin.math.sin(branchAngle) * branchLen
        
        // Main branch
        drawLine(colorMed, center, Offset(endX, endY), 2.5f)
        
        // Bark texture lines
        val barkColor = colorLight.copy(alpha = colorLight.alpha * 0.4f)
        // The bark streak runs parallel to the branch, 1.5 px to one side, drawn at 40% of the
        // light tone's alpha.
        drawLine(barkColor, 
            Offset(center.x + kotlin.math.cos(branchAngle + PI.toFloat() / 2f) * 1.5f, center.y + kotlin.math.sin(branchAngle + PI.toFloat() / 2f) * 1.5f),
            Offset(endX + kotlin.math.cos(branchAngle + PI.toFloat() / 2f) * 1.5f, endY + kotlin.math.sin(branchAngle + PI.toFloat() / 2f) * 1.5f),
            0.6f
        )
        
        // Small buds
        val budCount = 3 + (rng.next() % 2)
        // There are 3 plus the draw modulo 2 buds, evenly spaced at b / (budCount + 1), each a
        // fixed 3 px dot.
        for (b in 1..budCount) {
            val budT = b.toFloat() / (budCount + 1)
            val budX = center.x + (endX - center.x) * budT
            val budY = center.y + (endY - center.y) * budT
            drawCircle(colorMed, 3f, Offset(budX, budY))
        }
    }

    /**
     * Draws a mushroom: a full circle for the cap, centered 0.3 sz above center, with a flat
     * underside line. The stem rectangle is painted last, so it covers the lower middle of the
     * cap.
     */
    private fun DrawScope.drawMushroom(center: Offset, sz: Float, colorMed: Color, colorLight: Color) {
        // Cap (dome)
        val capRadius = sz * 0.7f
        drawCircle(
            color = colorMed,
            radius = capRadius,
            center = Offset(center.x, center.y - sz * 0.3f)
        )
        // Cap underside
        drawLine(
            colorMed,
            Offset(center.x - capRadius, center.y - sz * 0.3f),
            Offset(center.x + capRadius, center.y - sz * 0.3f),
            1.2f
        )
        // Gills
        for (g in 1..3) {
            // Gill x positions come out at −0.25, 0.1 and 0.45 cap radii from center. Each curves
            // down to center.y with a slight rightward hook.
            val gx = center.x - capRadius * 0.6f + g * capRadius * 0.35f
            val gillPath = Path().apply {
                moveTo(gx, center.y - sz * 0.3f)
                quadraticTo(gx, center.y - sz * 0.1f, gx + capRadius * 0.1f, center.y)
            }
            drawPath(gillPath, colorLight.copy(alpha = colorLight.alpha * 0.5f), style = Stroke(width = 0.6f))
        }
        // Stem
        drawRect(
            color = colorLight,
            topLeft = Offset(center.x - sz * 0.12f, center.y - sz * 0.3f),
            size = androidx.compose.ui.geometry.Size(sz * 0.24f, sz * 0.6f)
        )
    }

    /**
     * Draws a nut oval 2 sz wide spanning −0.7 sz to 1.1 sz, topped by a stroked cap arch with
     * five faint vertical texture lines.
     */
    private fun DrawScope.drawAcorn(center: Offset, sz: Float, color: Color, colorLight: Color) {
        // Nut body
        drawOval(
            color = color,
            topLeft = Offset(center.x - sz, center.y - sz * 0.7f),
            size = androidx.compose.ui.geometry.Size(sz * 2f, sz * 1.8f)
        )
        // Cap
        val capPath = Path().apply {
            moveTo(center.x - sz * 1.1f, center.y - sz * 0.5f)
            // The arch starts and ends at ±1.1 sz, 0.5 sz above center. Its controls at 1.6 sz
            // above center lift the curve to about 1.3 sz, which is where the texture lines start.
            cubicTo(
                center.x - sz * 1.1f, center.y - sz * 1.6f,
                center.x + sz * 1.1f, center.y - sz * 1.6f,
                center.x + sz * 1.1f, center.y - sz * 0.5f
            )
        }
        drawPath(capPath, colorLight, style = Stroke(width = 1.0f))
        // Cap texture
        for (c in -2..2) {
            // c runs from −2 to 2, placing the lines at −0.7, −0.35, 0, 0.35 and 0.7 sz.
            val cx = center.x + c * sz * 0.35f
            drawLine(
                colorLight.copy(alpha = colorLight.alpha * 0.4f),
                Offset(cx, center.y - sz * 1.3f),
                Offset(cx, center.y - sz * 0.5f),
                0.4f
            )
        }
    }

    /**
     * Draws a tendril from start along the given radian angle. The curve bends through a control
     * point halfway along that is jittered by up to ±6 px. It also adds a spiral at the tip and
     * small leaves; its jitter, leaf count and leaf sides all come from rng.
     */
    private fun DrawScope.drawEnrichedTendril(start: Offset, len: Float, angle: Float, colorLight: Color, color: Color, rng: SimpleRng) {
        val cp1x = start.x + kotlin.math.cos(angle) * len * 0.5f + (rng.next() % 12) - 6f
        val cp1y = start.y + kotlin.math.sin(angle) * len * 0.5f + (rng.next() % 12) - 6f
        val endX = start.x + kotlin.math.cos(angle) * len
        val endY = start.y + kotlin.math.sin(angle) * len
        
        // Main tendril path
        val tendrilPath = Path().apply {
            moveTo(start.x, start.y)
            quadraticTo(cp1x, cp1y, endX, endY)
        }
        drawPath(tendrilPath, colorLight, style = Stroke(width = 1.2f))
        
        // Spiral at tip
        val spiralPath = Path().apply {
            moveTo(endX, endY)
            // Starting from the tendril's own angle keeps the spiral continuing its direction.
            // Thirteen steps each turn 0.5 rad and widen by 0.3 px, so the radius grows from 2.3
            // px to 5.9 px over 6.5 rad.
            var a = angle
            var r = 2f
            for (i in 0..12) {
                a += 0.5f
                r += 0.30f
                lineTo(endX + kotlin.math.cos(a) * r, endY + kotlin.math.sin(a) * r)
            }
        }
        drawPath(spiralPath, colorLight, style = Stroke(width = 0.8f))
        
        // Small leaf clusters along tendril
        val leafCount = 2 + (rng.next() % 2)
        // There are 2 plus the draw modulo 2 mini leaves, spaced at l / (leafCount + 1) along the
        // straight chord rather than the curve.
        for (l in 1..leafCount) {
            val t = l.toFloat() / (leafCount + 1)
            val tx = start.x + (endX - start.x) * t
            val ty = start.y + (endY - start.y) * t
            // Each mini leaf points 45° to either side of the tendril, chosen by an even or odd
            // draw.
            val leafAngle = angle + (PI.toFloat() / 4f) * (if ((rng.next() % 2) == 0) 1f else -1f)
            val mlLen = 5f
            val mlWidth = 2f
            
            val miniLeafPath = Path().apply {
                moveTo(tx, ty)
                // The outward and return curves bulge 2 px up and 2 px down respectively, giving
                // an 8 px leaf at 60% of the base colour's alpha.
                quadraticTo(
                    tx + kotlin.math.cos(leafAngle) * mlLen,
                    ty + kotlin.math.sin(leafAngle) * mlLen - mlWidth,
                    tx + kotlin.math.cos(leafAngle) * (mlLen + 3f),
                    ty + kotlin.math.sin(leafAngle) * (mlLen + 3f)
                )
                quadraticTo(
                    tx + kotlin.math.cos(leafAngle) * mlLen,
                    ty + kotlin.math.sin(leafAngle) * mlLen + mlWidth,
                    tx, ty
                )
            }
            drawPath(miniLeafPath, color.copy(alpha = color.alpha * 0.6f))
        }
    }
}
