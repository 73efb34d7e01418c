/*
 * Sorts threads by isPinned, descending, because b is passed before a, so pinned threads come
 * first.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadDto
import kotlin.comparisons.compareValues

internal class UnifiedListViewModelSortThreadsByPinnedDescending : Comparator<ThreadDto> {
    override fun compare(a: ThreadDto, b: ThreadDto): Int = compareValues(b.isPinned, a.isPinned)
}
