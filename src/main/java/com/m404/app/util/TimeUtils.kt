/*
 * Turns an ISO-8601 instant into a short French relative label in minutes, hours or days. It falls
 * back to the first ten characters of the input when the time is 30 days old or more, or when
 * parsing fails.
 */
package com.m404.app.util

import java.time.Duration
import java.time.Instant

object TimeUtils {

    fun formatRelativeTime(isoTime: String): String {
        return try {
            val instant = Instant.parse(isoTime)
            val now = Instant.now()
            val duration = Duration.between(instant, now)

            when {
                // A timestamp in the future gives a negative duration, so it also shows as
                // "maintenant".
                duration.toMinutes() < 1 -> "maintenant"
                duration.toMinutes() < 60 -> "${duration.toMinutes()} min"
                duration.toHours() < 24 -> "${duration.toHours()} h"
                duration.toDays() < 30 -> "${duration.toDays()} j"
                else -> isoTime.take(10)
            }
        } catch (_: Exception) {
            isoTime.take(10)
        }
    }
}
