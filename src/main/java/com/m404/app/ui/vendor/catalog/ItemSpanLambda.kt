/*
 * Converts a per-product span function into one that takes a grid span scope and an index. The
 * scope is passed through unchanged, together with the product at that index in items.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.m404.shared.model.CatalogProductSummaryDto

internal class ItemSpanLambda(
    val span: (LazyGridItemSpanScope, CatalogProductSummaryDto) -> GridItemSpan,
    val items: List<CatalogProductSummaryDto>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
