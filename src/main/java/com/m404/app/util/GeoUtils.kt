package com.m404.app.util

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Utility functions for geographic calculations.
 */
object GeoUtils {

    /**
     * Compute the haversine distance between two geographic coordinates.
     *
     * @param lat1 Latitude of the first point (degrees).
     * @param lng1 Longitude of the first point (degrees).
     * @param lat2 Latitude of the second point (degrees).
     * @param lng2 Longitude of the second point (degrees).
     * @return The distance in meters.
     */
    fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius; the spherical model can be off by up to about 0.5%.
        val R = 6371000.0 // Earth radius in meters
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2) * sin(dLng / 2)
        // The atan2 form stays accurate for very short and near-antipodal distances. Example: one
        // degree of latitude gives about 111,195 m.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    /**
     * Format a distance in meters into a human-readable string.
     *
     * - Distances below 1000 m are displayed as `~500 m` (rounded to nearest 100).
     * - Distances of 1000 m or more are displayed in km with one decimal, e.g. `~1.5 km`.
     *
     * @param meters The distance in meters.
     * @return A human-readable distance string with "~" prefix for approximation.
     */
    fun formatDistance(meters: Double): String {
        // Rounding happens before the unit is chosen: 949 m gives "~900 m", but 950 m gives "~1000
        // m" because it is still below 1000.
        return if (meters < 1000) {
            "~${(Math.round(meters / 100) * 100).toInt()} m"
        } else {
            // 1549 m rounds to 15 hundreds, giving 1.5 and "~1.5 km". The decimal separator
            // follows the default locale.
            val km = Math.round(meters / 100) / 10.0
            "~${"%.1f".format(km)} km"
        }
    }
}
