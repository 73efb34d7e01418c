/*
 * Turns a per-product content-type function into an index-based one by applying contentType to the
 * product at that index in items.
 */
package com.m404.app.ui.vendor.catalog

import com.m404.shared.model.CatalogProductSummaryDto

internal class ItemContentTypeLambda(
    val contentType: (CatalogProductSummaryDto) -> Any?,
    val items: List<CatalogProductSummaryDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
