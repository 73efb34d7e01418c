/*
 * Consults thenByDescending first and, only when it returns 0, orders by lastMessageAt descending.
 * The values are compared as strings, and a null becomes "", which places it last.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadDto
import kotlin.comparisons.compareValues

internal class UnifiedListViewModelResortThreadsThenByLastMessageAtDescending(private val thenByDescending: Comparator<ThreadDto>) :
    Comparator<ThreadDto> {
    override fun compare(a: ThreadDto, b: ThreadDto): Int {
        var result = thenByDescending.compare(a, b)
        if (result == 0) result = compareValues(b.lastMessageAt ?: "", a.lastMessageAt ?: "")
        return result
    }
}
