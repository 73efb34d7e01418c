package com.m404.app.ui.admin

import com.m404.shared.model.AdminOrderSummaryDto

class IndexedItemContentType(
    private val items: List<AdminOrderSummaryDto>,
) : (Int) -> Any? {
    // Every order shares the same (null) content type.
    override fun invoke(i: Int): Any? {
        // Indexing still rejects an out-of-range i, as the key lookup does.
        items[i]
        return null
    }
}
