/*
 * Maps a pager page index to a tab body and wires each tab's events to its view model. State
 * values are read inside the page lambda, so a page recomposes when its own state changes.
 * Callbacks are wrapped in remember so each page keeps the same lambda instances across
 * recompositions.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.m404.shared.model.CatalogFilterParams

// Page 0 shows products, page 1 shows shops; any other page stays empty.
internal fun VendorCatalogPagerPageContent(
    viewModel: VendorCatalogBrowseViewModel,
    onProductClick: (String) -> Unit,
    shopsViewModel: VendorCatalogShopsViewModel,
    onShopClick: (String) -> Unit,
    browseState: State<VendorCatalogBrowseViewModel.UiState>,
    searchQuery: MutableState<String>,
    shopsState: State<VendorCatalogShopsViewModel.UiState>,
): @Composable PagerScope.(Int) -> Unit = { page ->
    when (page) {
        // onSearch reads searchQuery.value when it is called, not when it is remembered, so a
        // search always uses the latest text written by onSearchQueryChange. The view-model
        // callbacks are keyed on viewModel and are rebuilt only when a different instance arrives.
        0 ->
            ProductsTabContent(
                state = browseState.value,
                searchQuery = searchQuery.value,
                onSearchQueryChange = remember { { query: String -> searchQuery.value = query } },
                onSearch = remember(viewModel) { { viewModel.search(searchQuery.value) } },
                onRefresh = remember(viewModel) { { viewModel.refresh() } },
                onLoadMore = remember(viewModel) { { viewModel.loadMore() } },
                onLoad = remember(viewModel) { { viewModel.load() } },
                onApplyFilters = remember(viewModel) { { filters: CatalogFilterParams -> viewModel.applyFilters(filters) } },
                onProductClick = onProductClick,
            )
        // The shops tab has no search or filters, only refresh, load, load-more and click. Its
        // callbacks are keyed on shopsViewModel, so a new view model instance replaces the
        // remembered lambdas.
        1 ->
            ShopsTabContent(
                state = shopsState.value,
                onRefresh = remember(shopsViewModel) { { shopsViewModel.refresh() } },
                onLoadMore = remember(shopsViewModel) { { shopsViewModel.loadMore() } },
                onLoad = remember(shopsViewModel) { { shopsViewModel.load() } },
                onShopClick = onShopClick,
            )
        else -> {}
    }
}
