package com.m404.app.ui.map

import kotlin.math.cos
import kotlin.math.log2
import kotlin.ranges.coerceIn

/**
 * Approximate metres-per-pixel at a given [lat] and [zoom] level.
 * Uses the Web Mercator formula: resolution ∝ cos(lat) / 2^zoom.
 */
fun metersPerPixelAtLat(
    lat: Double,
    zoom: Int
): Double {
    // WGS-84 Web Mercator tile resolution at zoom=0 is ~156 543 m/px at the equator
    val metersAtZoom0Equator = 156_543.03392
    val latRad = lat * Math.PI / 180.0
    // (1 shl zoom) is 2^zoom as an Int, so zoom must stay within 0..30. Zoom 10 at the equator
    // gives about 152.9 m/px.
    return metersAtZoom0Equator * cos(latRad) / (1 shl zoom)
}

/**
 * Compute the osmdroid zoom level that makes a circle of [radiusMeters] at [lat] fill
 * roughly 70 % of a view that is [viewWidthPx] pixels wide.
 *
 * Derivation:
 *   desiredResolution =  (radiusMeters * 2) / (viewWidthPx * fillRatio)
 *   zoom               =  log2( cos(lat) * metersAtZoom0Equator / desiredResolution )
 */
fun zoomForRadius(
    radiusMeters: Int,
    lat: Double,
    viewWidthPx: Float
): Int {
    // Falls back to zoom 14 when the width or radius is non-positive, which avoids division by
    // zero and log2 of infinity.
    if (viewWidthPx <= 0f || radiusMeters <= 0) return 14
    val fillRatio = 0.7f
    val desiredResolutionMpp = (radiusMeters * 2.0) / (viewWidthPx * fillRatio)
    val metersAtZoom0Equator = 156_543.03392
    val latRad = lat * Math.PI / 180.0
    val rawZoom = log2(metersAtZoom0Equator * cos(latRad) / desiredResolutionMpp)
    // toInt() truncates, rounding down so the circle fits. Example: radius 1000, width 1000 px,
    // lat 0 gives 2.857 m/px, log2 ≈ 15.74, zoom 15.
    return rawZoom.toInt().coerceIn(10, 18)
}
