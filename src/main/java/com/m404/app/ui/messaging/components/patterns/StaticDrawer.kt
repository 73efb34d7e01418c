/*
 * Paints an animated static and digital-noise texture onto a DrawScope, building it in layers:
 * grain, scanlines, diagonals, glitch streaks, offset blocks, occasional glitch panels and a block
 * tower, a ring marker, fading block columns, dot clusters and corrosion patches. Each layer takes
 * its positions and sizes from seeded pseudoRandom generators, so a frame is repeatable for a
 * given canvas size and animation state. Most layers draw from one shared generator in a fixed
 * order, so each layer's values depend on how many draws the layers before it used. Every colour
 * keeps its own alpha and multiplies it by a layer-specific factor.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

// STATIC — Photo / digital noise: grain + scanlines + artifact blocks
object StaticDrawer : PatternDrawer {
    override fun DrawScope.draw(color: Color, colorMed: Color, colorLight: Color, animState: PatternAnimationState) {
        val drawScope = this
        // This generator is always seeded with 123, so its draws repeat every frame and the
        // scanlines, streaks and blocks stay in place; only timeOffset moves them.
        val random = pseudoRandom(123)
        // This is the scroll distance in pixels. For example, height 400 and timeOffset 0.5 give
        // 400.
        val timeDelta = animState.timeOffset * drawScope.size.height * 2f
        
        // Grain
        val noiseRandom = pseudoRandom((animState.timeOffset * 10).toInt() + 1230)
        val pixelCount = 250 + (noiseRandom.next() % 50) 
        repeat(pixelCount) {
            // coerceAtLeast(1) keeps the modulo divisor non-zero when the canvas is narrower or
            // shorter than one pixel.
            val x = (noiseRandom.next() % (drawScope.size.width).toInt().coerceAtLeast(1)).toFloat()
            val y = (noiseRandom.next() % (drawScope.size.height).toInt().coerceAtLeast(1)).toFloat()
            val alpha = 0.03f + (noiseRandom.next() % 4) * 0.01f
            drawScope.drawRect(color = colorLight.copy(alpha = colorLight.alpha * alpha), topLeft = Offset(x, y), size = Size(1f, 1f))
        }
        
        // Scanlines
        val interval = 4f
        val scanPulse = animState.pulse
        // The start sits up to 8px above the top, so the lines scroll as timeOffset grows. For
        // example, timeDelta 13 starts at -5. The keep/skip decisions are tied to line order, not
        // position, so the pattern moves with the lines.
        var yLine = 0f - (timeDelta % 8f)
        while (yLine < drawScope.size.height) {
            // The number of draws used here depends on the canvas height, which shifts every value
            // the later layers take from random.
            if (random.next() % 3 == 0) {
                drawScope.drawLine(color = colorLight.copy(alpha = colorLight.alpha * (0.3f + scanPulse * 0.2f)), start = Offset(0f, yLine), end = Offset(drawScope.size.width, yLine), strokeWidth = 0.6f)
            }
            yLine += interval
        }

        // Artifact Diagonals
        val diagRandom = pseudoRandom(1231)
        val diagCount = 3 + (diagRandom.next() % 3)
        repeat(diagCount) {
            val angle = toRadians(15f + (diagRandom.next() % 15))
            val startX = (diagRandom.next() % drawScope.size.width.toInt().coerceAtLeast(1)).toFloat()
            val startY = (diagRandom.next() % drawScope.size.height.toInt().coerceAtLeast(1)).toFloat()
            val len = drawScope.size.width * 0.6f + (diagRandom.next() % 100)
            drawScope.drawLine(
                color = colorMed.copy(alpha = colorMed.alpha * 0.1f),
                start = Offset(startX, startY),
                end = Offset(startX + kotlin.math.cos(angle.toDouble()).toFloat() * len, startY + kotlin.math.sin(angle.toDouble()).toFloat() * len),
                strokeWidth = 0.8f
            )
        }

        // Glitch Streaks
        yLine = 0f
        while (yLine < drawScope.size.height) {
            // Each band of streaks gets its own streak count. The band spacing of 5 plus a draw
            // keeps the streaks in separate rows.
            val drag = random.next() % 5 + 2
            repeat(drag) {
                val dragX = (random.next() % drawScope.size.width.toInt().coerceAtLeast(1)).toFloat()
                val strLen = 25f + (random.next() % 120)
                val styleRoll = random.next() % 3
                val pCir = when (styleRoll) {
                    0 -> color
                    1 -> colorMed
                    else -> colorLight
                }
                val strWidth = 1f + (random.next() % 4) * 0.5f
                // The end is clamped to the width, so a streak stops at the right edge.
                drawScope.drawLine(color = pCir, start = Offset(dragX, yLine), end = Offset((dragX + strLen).coerceAtMost(drawScope.size.width), yLine), strokeWidth = strWidth)
            }
            yLine += 5f + (random.next() % 5)
        }
        
        val activeBlocks = 12 + (random.next() % 8)
        repeat(activeBlocks) {
            val bX = (random.next() % drawScope.size.width.toInt().coerceAtLeast(1)).toFloat()
            val bY = (random.next() % drawScope.size.height.toInt().coerceAtLeast(1)).toFloat()
            val bW = 15f + (random.next() % 165)
            val bH = 3f + (random.next() % 12)
            val pPen = if (random.next() % 2 == 0) colorMed else colorLight
            // About one block in three is nudged vertically. The nudge is the draw % 6 minus 3, so
            // a draw of 5 moves it down 2.
            val sOffset = if (random.next() % 3 == 0) (random.next() % 6 - 3).toFloat() else 0f
            drawScope.drawRect(color = pPen.copy(alpha = pPen.alpha * 0.5f), topLeft = Offset(bX, bY + sOffset), size = Size(bW, bH))
            // A fainter copy in the base colour, offset 2–5px to the right, gives the block a
            // doubled-edge look.
            if (random.next() % 3 == 0) {
                val shiftSize = 2f + (random.next() % 4)
                drawScope.drawRect(color = color.copy(alpha = color.alpha * 0.2f), topLeft = Offset(bX + shiftSize, bY + sOffset), size = Size(bW, bH))
            }
        }
        
        // Every draw before this one depends only on the canvas size, so whether this panel
        // appears is fixed for a given size.
        if (random.next() % 12 == 0) {
            val glX = (random.next() % (drawScope.size.width * 0.6f).toInt().coerceAtLeast(1)).toFloat()
            val glY = (random.next() % (drawScope.size.height * 0.6f).toInt().coerceAtLeast(1)).toFloat()
            val glW = 60f + (random.next() % 40)
            val glH = 40f + (random.next() % 30)
            drawScope.drawRect(color = colorMed.copy(alpha = colorMed.alpha * 0.15f), topLeft = Offset(glX, glY), size = Size(glW, glH))
            
            val glitchLayers = 5 + (random.next() % 3)
            // The panel is split into equal horizontal strips. For example, a height of 60 with 6
            // layers gives strips 10px tall, coloured in turn by i % 3.
            val layerH = glH / glitchLayers
            repeat(glitchLayers) { i ->
                val lColor = when (i % 3) {
                    0 -> color
                    1 -> colorMed
                    else -> colorLight
                }
                val lAlpha = 0.1f + (random.next() % 8) * 0.02f
                drawScope.drawRect(
                    color = lColor.copy(alpha = lColor.alpha * lAlpha),
                    topLeft = Offset(glX, glY + i * layerH),
                    size = Size(glW, layerH)
                )
            }
        }

        // This generator's first draw never changes, so the tower below appears in every frame or
        // in none.
        val rng2 = pseudoRandom(1232)
        if (rng2.next() % 16 == 0) {
            var twLeft = (rng2.next() % (drawScope.size.width * 0.7f).toInt().coerceAtLeast(1)).toFloat()
            val twTop = (rng2.next() % drawScope.size.height.toInt().coerceAtLeast(1)).toFloat()
            val twCols = 3 + (rng2.next() % 5)
            repeat(twCols) {
                val bCount = 3 + (rng2.next() % 5)
                repeat(bCount) {
                    val bWidth = 4f + (rng2.next() % 3)
                    val bHeight = 8f + (rng2.next() % 3)
                    val jit = if (rng2.next() % 4 == 0) (rng2.next() % 4 - 2).toFloat() else 0f
                    drawScope.drawRect(color = colorMed.copy(alpha = colorMed.alpha * 0.3f), topLeft = Offset(twLeft, twTop + jit), size = Size(bWidth, bHeight))
                    // Blocks are laid left to right with a 1px gap, and each column adds 4 more.
                    // Every column stays on the same top line, apart from jitter.
                    twLeft += bWidth + 1f
                }
                twLeft += 4f
            }
        }
        if (random.next() % 33 == 0) {
            val pX = (random.next() % drawScope.size.width.toInt().coerceAtLeast(1)).toFloat()
            val pY = (random.next() % drawScope.size.height.toInt().coerceAtLeast(1)).toFloat()
            val pSize = 20f + (random.next() % 20)
            // The rings have radii of 0.4, 0.8 and 1.2 times pSize, with alphas of 0.12, 0.09 and
            // 0.06, so they fade outward.
            repeat(3) { ring ->
                drawScope.drawCircle(color = colorMed.copy(alpha = colorMed.alpha * (0.15f - (ring + 1) * 0.03f)), radius = pSize * (ring + 1) * 0.4f, center = Offset(pX, pY), style = Stroke(width = 0.6f))
            }
            // The sweep line's angle argument grows by 360 for every unit of timeOffset, so the
            // line rotates as the animation runs.
            val angle = toRadians(animState.timeOffset * 360f)
            drawScope.drawLine(color = color.copy(alpha = color.alpha * 0.2f), start = Offset(pX, pY), end = Offset(pX + cos(angle.toDouble()).toFloat() * pSize * 1.2f, pY + sin(angle.toDouble()).toFloat() * pSize * 1.2f), strokeWidth = 0.8f)
        }
        
        val binColCount = 5 + (random.next() % 4)
        repeat(binColCount) {
            val binX = (random.next() % drawScope.size.width.toInt().coerceAtLeast(1)).toFloat()
            val binTrail = drawScope.size.height * (0.3f + (random.next() % 40) / 100f)
            val binBaseTop = (random.next() % drawScope.size.height.toInt().coerceAtLeast(1)).toFloat()
            // The column's start slides down within its trail. For example, a trail of 120 with
            // timeOffset 1 gives 60 % 120, so drawing starts 60px below binBaseTop.
            var binCurY = binBaseTop + (animState.timeOffset * binTrail * 0.5f % binTrail)
            // The loop stops at the trail's end or the canvas bottom. Because its iteration count
            // changes with timeOffset, the clusters and corrosion drawn after it also shift from
            // frame to frame.
            while (binCurY < binBaseTop + binTrail && binCurY < drawScope.size.height) {
                val bW = 6f + (random.next() % 4)
                val bH = 8f + (random.next() % 4)
                // Fade falls linearly along the trail. At 60px into a 120px trail it is 0.5, so
                // the alpha is colorMed.alpha * 0.3.
                val binFade = 1f - ((binCurY - binBaseTop) / binTrail).coerceIn(0f, 1f)
                drawScope.drawRect(color = colorMed.copy(alpha = colorMed.alpha * binFade * 0.6f), topLeft = Offset(binX, binCurY), size = Size(bW, bH))
                binCurY += 12f + (random.next() % 4)
            }
        }
        
        val noiseClusterCount = 7 + (random.next() % 5)
        repeat(noiseClusterCount) {
            val cX = (random.next() % drawScope.size.width.toInt().coerceAtLeast(1)).toFloat()
            val cY = (random.next() % drawScope.size.height.toInt().coerceAtLeast(1)).toFloat()
            val cCount = 10 + (random.next() % 12)
            repeat(cCount) {
                // The dots scatter within about ±14px horizontally and ±10px vertically of the
                // cluster centre.
                val dX = cX + (random.next() % 28 - 14)
                val dY = cY + (random.next() % 20 - 10)
                val dSize = 2f + (random.next() % 6)
                val cAlpha = 0.3f + (random.next() % 6) * 0.1f
                drawScope.drawRect(color = color.copy(alpha = color.alpha * cAlpha), topLeft = Offset(dX, dY), size = Size(dSize, dSize))
            }
        }

        val corrosionCount = 1 + (random.next() % 2)
        repeat(corrosionCount) {
            val rX = (random.next() % drawScope.size.width.toInt().coerceAtLeast(1)).toFloat()
            val rY = (random.next() % drawScope.size.height.toInt().coerceAtLeast(1)).toFloat()
            val rW = 50f + (random.next() % 100)
            val rH = 12f + (random.next() % 25)
            drawScope.drawRect(color = colorLight.copy(alpha = colorLight.alpha * 0.15f), topLeft = Offset(rX, rY), size = Size(rW, rH))
            repeat(19) {
                // The rectangle's integer width is the modulo bound, so the 19 speck positions
                // start inside the patch.
                val dotX = rX + (random.next() % rW.toInt().coerceAtLeast(1))
                val dotY = rY + (random.next() % rH.toInt().coerceAtLeast(1))
                drawScope.drawRect(color = colorMed.copy(alpha = colorMed.alpha * 0.4f), topLeft = Offset(dotX, dotY), size = Size(2f, 2f))
            }
            val dripCount = 3 + (random.next() % 3)
            repeat(dripCount) {
                val dripX = rX + (random.next() % rW.toInt().coerceAtLeast(1))
                // Each drip hangs 0.5 to 0.99 times the patch height below the patch's top edge,
                // for a non-negative draw.
                val dripLen = rH * (0.5f + (random.next() % 50) / 100f)
                drawScope.drawLine(color = colorMed.copy(alpha = colorMed.alpha * 0.35f), start = Offset(dripX, rY), end = Offset(dripX, rY + dripLen), strokeWidth = 0.8f)
            }
        }
    }
}
