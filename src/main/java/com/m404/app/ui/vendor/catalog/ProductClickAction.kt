/*
 * A no-argument click callback that passes the captured product's slug to onProductClick when
 * invoked.
 */
package com.m404.app.ui.vendor.catalog

import com.m404.shared.model.CatalogProductSummaryDto

internal class ProductClickAction(
    val onProductClick: (String) -> Unit,
    val product: CatalogProductSummaryDto,
) : () -> Unit {
    override fun invoke() {
        onProductClick(product.slug)
    }
}
