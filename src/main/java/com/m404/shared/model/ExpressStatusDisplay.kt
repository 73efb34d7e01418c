package com.m404.shared.model

/**
 * Shared Express order status display utility.
 *
 * Provides labels and colors for Express order statuses.
 */
object ExpressStatusDisplay {

    private val labels = mapOf(
        "assigned" to "Livreur assigne",
        "arrived" to "Livreur arrive",
        "picked_up" to "En route",
        "en_route" to "En route",
        "client_confirmed" to "Livree",
        "cash_received" to "Especes recues",
        "completed" to "Livree",
    )

    /**
     * Keep these keys in step with labels. Statuses sharing a label also share a color.
     */
    private val colors = mapOf(
        "assigned" to 0xFF3B82F6L,    // Blue
        "arrived" to 0xFFF59E0BL,     // Amber
        "picked_up" to 0xFF8B5CF6L,   // Purple
        "en_route" to 0xFF8B5CF6L,    // Purple
        "client_confirmed" to 0xFF10B981L, // Green
        "cash_received" to 0xFF10B981L,    // Green
        "completed" to 0xFF10B981L,   // Green
    )

    /**
     * An unknown status returns the raw status string itself rather than an empty label.
     */
    fun getDisplayName(status: String): String =
        labels[status] ?: status

    /**
     * Values are opaque ARGB longs; unmapped statuses get gray.
     */
    fun getColor(status: String): Long =
        colors[status] ?: 0xFF6B7280L // Gray fallback
}
