/*
 * Builds a list key for an index by passing that index and its item to key.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminProductSummaryDto

class FeaturedItemKeyFunction(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<AdminProductSummaryDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
