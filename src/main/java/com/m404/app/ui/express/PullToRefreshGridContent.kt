/*
 * Lays out the express products as an adaptive grid whose columns are each at least 160dp wide. It
 * shows a full-width header, then one card per product keyed by its id, then a full-width loading
 * row while more items load. For example, a 360dp-wide grid minus 24dp of padding, with 12dp gaps,
 * fits two columns.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.m404.shared.model.CategoryTreeItem

@Composable
internal fun BoxScope.PullToRefreshGridContent(
    gridState: LazyGridState,
    s: ExpressProductsViewModel.UiState,
    viewModel: ExpressProductsViewModel,
    flatCategories: List<CategoryTreeItem>,
    onProductClick: (String) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 160.dp),
        state = gridState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Full-width header
        item(span = { GridItemSpan(maxLineSpan) }) {
            ExpressProductsHeader(s, viewModel, flatCategories)
        }

        // Products and the loading flag are read from Content, so the caller must pass that state
        // here.
        val content = s as ExpressProductsViewModel.UiState.Content

        // Products grid
        items(
            items = content.products,
            key = { it.id },
        ) { product ->
            ExpressProductCard(
                product = product,
                onBuyClick = { ExpressProductClick(product, onProductClick).invoke() },
            )
        }

        // Load more indicator
        if (content.isLoadingMore) {
            // Spanning all columns puts the indicator on its own row under the last products.
            item(span = { GridItemSpan(maxLineSpan) }) {
                LoadingMoreIndicator(s)
            }
        }
    }
}
