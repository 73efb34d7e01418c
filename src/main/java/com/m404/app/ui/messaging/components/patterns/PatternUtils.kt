/*
 * Scatters points over a rectangle on a jittered hexagonal grid using a seeded SimpleRng, so a
 * given seed always reproduces the same layout.
 */
package com.m404.app.ui.messaging.components.patterns

import kotlin.Pair

val DEPTH_LAYERS = listOf(
	DepthLayer(0.6f, 0.5f, 0.30f),
	DepthLayer(1.0f, 0.8f, 0.60f),
	DepthLayer(1.4f, 1.0f, 1.00f)
)

fun pseudoRandom(seed: Int) = SimpleRng(seed)

fun generateJitteredPositions(
	width: Float,
	height: Float,
	baseSpacing: Float,
	jitterFactor: Float = 0.4f,
	rng: SimpleRng
): List<Pair<Float, Float>> {
	val positions = mutableListOf<Pair<Float, Float>>()
	// Hexagonal grid: rows are sqrt(3)/2 apart and odd rows shift by half the spacing
	val hexHeight = baseSpacing * 0.866f
	var row = 0
	var y = -baseSpacing * 0.3f
	while (y < height + baseSpacing) {
		var x = -baseSpacing * 0.3f + if (row % 2 == 0) 0f else baseSpacing * 0.5f
		while (x < width + baseSpacing) {
			// next() gives 0..999, so % 100 - 50 spans -50..49; with spacing 40 and factor 0.4, x
			// shifts by -8..7.84.
			val jx = ((rng.next() % 100) - 50) / 100f * baseSpacing * jitterFactor
			val jy = ((rng.next() % 100) - 50) / 100f * hexHeight * jitterFactor
			positions.add(Pair(x + jx, y + jy))
			x += baseSpacing
		}
		y += hexHeight
		row++
	}
	return positions
}

fun Float.toRadians(): Float = (this * Math.PI / 180.0).toFloat()

/**
 * Without this name it would clash on the JVM with the extension above, since both compile to a
 * static toRadians(float).
 */
@JvmName("degreesToRadians")
fun toRadians(degrees: Float): Float = degrees.toRadians()
