/*
 * Renders a vendor's product list from the view model's UI state: a skeleton while loading, an
 * error view whose retry calls load, an empty-state prompt, or a pull-to-refresh list. The
 * state-dispatching overload owns the list scroll state and the load-more trigger. It passes both
 * to the second overload, which lays out the rows. Paging, refresh and retry all go back through
 * the view model, and deleteConfirmId is handed down to each row.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

@Composable
internal fun AnimatedContentScope.VendorProductListContent(
    viewModel: VendorProductListViewModel,
    onCreateProduct: () -> Unit,
    onEditProduct: (String) -> Unit,
    deleteConfirmId: MutableState<String?>,
    s: VendorProductListViewModel.UiState,
) {
    // The when is exhaustive over the three UiState cases shown, so each state maps to exactly one
    // screen.
    when (s) {
        is VendorProductListViewModel.UiState.Loading -> SkeletonListScreen(Modifier, false, false)
        is VendorProductListViewModel.UiState.Error -> ApiErrorView(message = s.message, onRetry = { viewModel.load() })
        is VendorProductListViewModel.UiState.Content -> {
            // An empty list that is still refreshing takes the list branch, so the pull-to-refresh
            // indicator stays visible instead of flashing the empty prompt.
            if (s.products.isEmpty() && !s.isRefreshing) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyStateView(
                        icon = Icons.Filled.Inventory,
                        title = stringResource(R.string.vendor_products_empty),
                        subtitle = stringResource(R.string.vendor_products_empty_subtitle),
                        actionLabel = stringResource(R.string.vendor_products_create_first),
                        onAction = onCreateProduct
                    )
                }
            } else {
                // This state lives only inside this branch, so moving to the empty prompt and back
                // creates a fresh state scrolled to the top.
                val listState = rememberLazyListState()
                // True once the last visible item is within three items of the end of the list
                val shouldLoadMore by remember(s.products.size) {
                    derivedStateOf {
                        // Before anything is laid out, the index falls back to 0, so a list of
                        // three or fewer products already passes the check.
                        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                        (lastVisible?.index ?: 0) >= s.products.size - 3
                    }
                }
                // The effect restarts only when the flag flips, so loadMore fires once per
                // false-to-true change. A larger page re-keys the derived state, which rearms the
                // trigger.
                LaunchedEffect(shouldLoadMore) {
                    if (shouldLoadMore) viewModel.loadMore()
                }

                PullToRefreshBox(
                    isRefreshing = s.isRefreshing,
                    onRefresh = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize()
                ) {
                    // This call resolves to the overload below because its arguments start with a
                    // LazyListState.
                    VendorProductListContent(listState, s, onEditProduct, viewModel, deleteConfirmId)
                }
            }
        }
    }
}

/** The products of a loaded list, each a row, with a spinner while the next page loads. */
@Composable
internal fun VendorProductListContent(
    listState: LazyListState,
    current: VendorProductListViewModel.UiState.Content,
    onEditProduct: (String) -> Unit,
    viewModel: VendorProductListViewModel,
    deleteConfirmId: MutableState<String?>,
) {
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Rows are keyed by product id so their state follows the product across refreshes and
        // appended pages; Compose rejects duplicate keys.
        itemsIndexed(current.products, key = { _, p -> p.id }) { index, product ->
            AnimatedListItem(
                index = index
            ) {
                VendorProductListItemContent(product, current, onEditProduct, viewModel, deleteConfirmId)
            }
        }
        // The spinner is a trailing item, shown only while the next page is loading.
        if (current.isLoadingMore) {
            item { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }
    }
}
