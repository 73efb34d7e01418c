/*
 * Uses thenByDescending as the primary order and, when it returns 0, orders by lastMessageAt
 * descending as strings, with a null treated as "" and placed last.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadDto
import kotlin.comparisons.compareValues

internal class UnifiedListViewModelSortThreadsUnreadFirstThenByLastMessageAtDescending(private val thenByDescending: Comparator<ThreadDto>) :
    Comparator<ThreadDto> {
    override fun compare(a: ThreadDto, b: ThreadDto): Int {
        var base = thenByDescending.compare(a, b)
        if (base == 0) base = compareValues(b.lastMessageAt ?: "", a.lastMessageAt ?: "")
        return base
    }
}
