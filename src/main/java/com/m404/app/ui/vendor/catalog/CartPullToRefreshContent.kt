/*
 * Renders the cart body: a centered two-line empty message when there are no items, otherwise a
 * lazy list of cart rows followed by a total and checkout footer. Each row's callbacks turn
 * product taps into onProductClick with the product id, and removal or quantity edits into view
 * model calls with the cart item id.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.R
import com.m404.shared.model.CatalogCartItemDto

/** Содержимое корзины под [PullToRefreshBox]: пустой стейт или список позиций с итогом. */
@Composable
private fun CartPullToRefreshContent(
    s: VendorCatalogCartViewModel.UiState.Content,
    onProductClick: (String) -> Unit,
    viewModel: VendorCatalogCartViewModel,
    onCheckout: () -> Unit,
) {
    // The empty check chooses the layout, so a cart with no items never shows the footer or its
    // checkout action.
    when {
        s.items.isEmpty() -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.vendor_catalog_cart_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.vendor_catalog_cart_empty_subtitle),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }
        }

        else -> LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying rows by the cart item id keeps each row's composition tied to the same item
            // when the list is refreshed or reordered. Lazy lists require keys to be unique, so
            // two items with the same id would fail at runtime.
            items(
                items = s.items,
                key = { it.id },
            ) { item: CatalogCartItemDto ->
                CartItemRow(
                    item = item,
                    onClick = { onProductClick(item.productId) },
                    onRemove = { viewModel.removeFromCart(item.id) },
                    onQuantityChange = { qty ->
                        if (qty != item.quantity) {
                            if (qty <= 0) {
                                viewModel.removeFromCart(item.id)
                            } else {
                                viewModel.updateQuantity(item.id, qty)
                            }
                        }
                    },
                )
            }
            // The footer is the list's last item, placed after every row, so it scrolls with the
            // rows.
            item {
                CartStickyFooter(
                    totalRubles = s.totalRubles,
                    formattedTotal = s.formattedTotal,
                    onCheckout = onCheckout,
                )
            }
        }
    }
}
