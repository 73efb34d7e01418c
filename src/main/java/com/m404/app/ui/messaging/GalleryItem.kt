/*
 * Derives, from a message timestamp, the year-month key and French month label used to group
 * gallery media.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.MediaDto
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

data class GalleryItem(
    val messageId: String,
    val senderUsername: String,
    val media: MediaDto?,
    val createdAt: String
) {
    /** "YYYY-MM" month key, or "unknown" */
    val monthKey: String get() = try {
        // Keeps only the date before "T", so "2025-03-14T10:00" gives "2025-03"; any text
        // containing a dash yields a key.
        val parts = createdAt.substringBefore("T").split("-")
        if (parts.size >= 2) "${parts[0]}-${parts[1]}" else "unknown"
    } catch (e: Exception) {
        "unknown"
    }

    /** Human-readable label, e.g. "Mars 2025" */
    val monthLabel: String get() {
        val parts = createdAt.substringBefore("T").split("-")
        if (parts.size < 2) return "Inconnu"
        return try {
            // Non-numeric parts or a month outside 1..12 throw, giving "Inconnu"; "2025-03"
            // becomes "Mars 2025".
            val ym = YearMonth.of(parts[0].toInt(), parts[1].toInt())
            val month = ym.month.getDisplayName(TextStyle.FULL, Locale.FRENCH)
                .replaceFirstChar { it.uppercase() }
            "$month ${ym.year}"
        } catch (e: Exception) {
            "Inconnu"
        }
    }
}
