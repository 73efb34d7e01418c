/*
 * Draws one cart row of a lazy list as a CartItemCard. Tapping it opens the product by slug, and
 * quantity changes and deletes go to the view model by item id.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.shared.model.CatalogCartItemDto

internal class VendorCatalogCartScreenItemContent(
    private val items: List<CatalogCartItemDto>,
    private val onProductClick: (String) -> Unit,
    private val viewModel: VendorCatalogCartViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        // Each callback is remembered against its item, so a different item gets fresh lambdas.
        CartItemCard(
            item = item,
            onProductClick = remember(onProductClick, item) {
                { -> onProductClick(item.product.slug) }
            },
            onQuantityChange = remember(viewModel, item) { { qty: Int ->
                viewModel.updateQuantity(item.id, qty)
            } },
            onDelete = remember(viewModel, item) {
                { -> viewModel.removeItem(item.id) }
            },
        )
    }
}
