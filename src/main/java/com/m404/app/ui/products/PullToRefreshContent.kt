/*
 * Renders the product list body inside a pull-to-refresh box, as either a centered empty-state
 * view or an adaptive lazy grid whose rows depend on the delivery mode. The class is itself a
 * composable function of BoxScope, so an instance can be passed wherever a BoxScope content lambda
 * is expected. The constructor captures the UI state, the grid scroll state, the flattened
 * categories, the view model, the click callback and the location-permission objects. invoke casts
 * the state to Content and emits grid items in a fixed order: header, featured block, category
 * sections, location prompt, product cells, loading indicator.
 */
package com.m404.app.ui.products

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.products.components.DeliveryMode
import com.m404.shared.model.CategoryTreeItem

/**
 * The state passed in must be UiState.Content, because invoke casts it without checking and any
 * other subtype throws ClassCastException.
 */
internal class PullToRefreshContent(
    private val state: ProductListViewModel.UiState,
    private val gridState: LazyGridState,
    private val flatCategories: List<CategoryTreeItem>,
    private val viewModel: ProductListViewModel,
    private val onProductClick: (String) -> Unit,
    private val context: android.content.Context,
    private val locationProvider: com.m404.app.location.LocationProvider,
    private val permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // In EXPRESS mode the screen is empty only when there are no express products and no
        // location request is pending, so the location prompt can still show. In other modes it is
        // empty only when products, featured products and category sections are all empty. For
        // example, EXPRESS with no express products but isRequestingLocation true gives a grid
        // holding the prompt.
        val isEmpty = if ((state as ProductListViewModel.UiState.Content).deliveryMode == DeliveryMode.EXPRESS) state.expressProducts.isEmpty() && !state.isRequestingLocation else state.products.isEmpty() && state.featuredProducts.isEmpty() && state.categorySections.isEmpty()
        if (isEmpty) {
            Box(Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.Center) {
                EmptyStateView(icon = androidx.compose.material.icons.Icons.Filled.ShoppingCart, title = stringResource(
                                R.string.product_empty_title), subtitle = stringResource(
                                R.string.product_empty_subtitle))
            }
        } else {
            // Adaptive(160.dp) fits as many columns as allow at least 160dp each. A 360dp width
            // minus 24dp of padding leaves 336dp, and (336+12)/(160+12) gives 2 columns. remember
            // rebuilds the content lambda only when one of its keys changes.
            androidx.compose.foundation.lazy.grid.LazyVerticalGrid(columns = androidx.compose.foundation.lazy.grid.GridCells.Adaptive(160.dp), state = gridState, contentPadding = PaddingValues(12.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                        12.dp), content = androidx.compose.runtime.remember(
                        state, flatCategories, viewModel, onProductClick, context, locationProvider, permissionLauncher) {
                { 
                    val content = state as ProductListViewModel.UiState.Content
                    // Header shown when filters are active or there are results
                    if (hasActiveFilters(content.activeFilters) || content.pagination.total > 0) {
                        // maxLineSpan makes this item fill the whole row, whatever the current
                        // column count.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            ListHeader(state, viewModel, flatCategories)
                        }
                    }
                    if (content.featuredProducts.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            com.m404.app.ui.products.FeaturedProducts(state, onProductClick)
                        }
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            com.m404.app.ui.components.SectionTitle(title = androidx.compose.ui.res.stringResource(com.m404.app.R.string.product_featured))
                        }
                    }
                    // Category sections are dropped in EXPRESS mode even when the state holds
                    // some. Each row is keyed by category id, and lazy grids reject duplicate
                    // keys, so section ids must be unique.
                    if (content.categorySections.isNotEmpty() && content.deliveryMode != com.m404.app.ui.products.components.DeliveryMode.EXPRESS) {
                        content.categorySections.forEach { section ->
                            item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) }, key =  "cat_section_${section.category.id}",) {
                                CategorySection(section, state, onProductClick, viewModel)
                            }
                        }
                        // The products header only appears when category sections are shown above
                        // it, which separates those sections from the plain product cells.
                        if (content.products.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                ProductsHeader(state)
                            }
                        }
                    }
                    // The prompt row comes before any express product cells, so it stays at the
                    // top while location is requested.
                    if (content.deliveryMode == DeliveryMode.EXPRESS && content.isRequestingLocation) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            ExpressLocationPrompt(context, viewModel, locationProvider, permissionLauncher, state)
                        }
                    }
                    if (content.deliveryMode == DeliveryMode.EXPRESS && content.expressProducts.isNotEmpty()) {
                        // Each express product gets one cell keyed by its id. A product id that
                        // appears twice would break the grid's unique-key rule.
                        items(count = content.expressProducts.size, key = { content.expressProducts[it].id }) { index ->
                            ProductGridItemContent(content.expressProducts, onProductClick)(this, index)
                        }
                    }
                    // Outside EXPRESS mode the regular product cells are always emitted, and an
                    // empty list simply adds no items.
                    if (content.deliveryMode != DeliveryMode.EXPRESS) {
                        items(count = content.products.size, key = { content.products[it].id }) { index ->
                            ProductGridItemContent(content.products, onProductClick)(this, index)
                        }
                    }
                    // Loading more indicator
                    if (content.isLoadingMore) {
                        // The indicator is emitted last, so it spans the row below the final
                        // product cell.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            LoadingMoreIndicator(state)
                        }
                    }
                }
            })
        }
    }
}
