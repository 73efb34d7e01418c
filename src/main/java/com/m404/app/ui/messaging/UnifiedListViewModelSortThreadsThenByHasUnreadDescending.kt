/*
 * Defers to thenByDescending and, on a tie, puts threads whose unreadCount is above zero ahead of
 * the rest. Beyond that zero-or-not test the count itself sets no order.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadDto
import kotlin.comparisons.compareValues

internal class UnifiedListViewModelSortThreadsThenByHasUnreadDescending(private val thenByDescending: Comparator<ThreadDto>) :
    Comparator<ThreadDto> {
    override fun compare(a: ThreadDto, b: ThreadDto): Int {
        val base = thenByDescending.compare(a, b)
        if (base != 0) return base
        // Puis : messages non lus en haut
        return compareValues(b.unreadCount > 0, a.unreadCount > 0)
    }
}
