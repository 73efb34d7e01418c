/*
 * Maps a list index to a key by applying key to the product stored at that index in items.
 */
package com.m404.app.ui.vendor.catalog

import com.m404.shared.model.CatalogProductSummaryDto

internal class ItemKeyLambda(
    val key: (CatalogProductSummaryDto) -> Any,
    val items: List<CatalogProductSummaryDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
