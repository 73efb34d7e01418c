package com.m404.app.ui.map

import android.graphics.Color
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polygon

/**
 * Alpha 0x1F is 31 of 255, about 12 %. The whole value fits in a positive Int, unlike the opaque
 * stroke colour, which needs toInt().
 */
private const val AMBER_FILL = 0x1F_F5_9E_0B // amber-500 at ~12% opacity

/**
 * Creates an osmdroid [Polygon] rendered as a geodesic circle of [radiusMeters] around [center].
 *
 * @param fillColor   ARGB fill colour (default: amber-500 at ~12% opacity).
 * @param strokeColor ARGB stroke colour (default: solid amber-500).
 * @param strokeWidth Stroke width in pixels.
 */
fun createCircleOverlay(
    center: GeoPoint,
    radiusMeters: Double,
    fillColor: Int = AMBER_FILL,
    strokeColor: Int = 0xFF_F5_9E_0B.toInt(), // opaque amber-500
    strokeWidth: Float = 3f
): Polygon = Polygon().apply {
    points = Polygon.pointsAsCircle(center, radiusMeters)
    fillPaint.color = fillColor
    outlinePaint.color = strokeColor
    outlinePaint.strokeWidth = strokeWidth
}
