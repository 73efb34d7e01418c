/*
 * Keeps the order from thenByDescending and breaks its ties by pinnedAt, descending as strings,
 * with a null mapped to "" so it sorts last.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadDto
import kotlin.comparisons.compareValues

internal class UnifiedListViewModelSortThreadsThenByPinnedAtDescending(private val thenByDescending: Comparator<ThreadDto>) :
    Comparator<ThreadDto> {
    override fun compare(a: ThreadDto, b: ThreadDto): Int = thenByDescending.compare(a, b).takeIf { it != 0 }
        ?: compareValues(b.pinnedAt ?: "", a.pinnedAt ?: "")
}
