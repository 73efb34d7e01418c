/*
 * Turns a key function that takes an index and an order into a per-index lazy-list key lookup.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminOrderSummaryDto

class IndexedItemKey(
    private val key: (Int, AdminOrderSummaryDto) -> Any,
    private val items: List<AdminOrderSummaryDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
