/*
 * Chooses what the admin orders screen draws for each UiState inside an animated content
 * transition: a skeleton list while loading, an error view whose retry calls load, a centered
 * empty-state message, or a pull-to-refresh list of orders. The class captures the view model and
 * the order click callback once, so its invoke operator needs only the current state. Refresh and
 * retry both go through the view model, and the list footer is handed the view model as well.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

/**
 * Animated-content path for [AdminOrdersScreen] — routes between the loading,
 * error, empty and content phases of [AdminOrdersViewModel.UiState].
 */
internal class AdminOrdersAnimatedContent(
    private val viewModel: AdminOrdersViewModel,
    private val onOrderClick: (String) -> Unit,
) {
    /**
     * The when is the expression body, so every UiState subtype needs a branch; remember keyed on
     * viewModel keeps the retry and refresh lambdas the same instances across recompositions while
     * the view model stays the same.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(s: AdminOrdersViewModel.UiState) = when (s) {
        is AdminOrdersViewModel.UiState.Loading -> SkeletonListScreen(showStats = false)
        is AdminOrdersViewModel.UiState.Error -> ApiErrorView(
            message = s.message,
            onRetry = remember(viewModel) { { viewModel.load() } },
        )
        is AdminOrdersViewModel.UiState.Empty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            EmptyStateView(
                icon = Icons.Filled.ShoppingCart,
                title = stringResource(R.string.admin_orders_empty_title),
                subtitle = stringResource(R.string.admin_orders_empty_subtitle),
            )
        }
        is AdminOrdersViewModel.UiState.Content -> PullToRefreshBox(
            isRefreshing = s.isRefreshing,
            onRefresh = remember(viewModel) { { viewModel.refresh() } },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { AdminOrdersListHeader(s) }
                // Rows are keyed by order id, so ids must be unique within s.orders.
                items(s.orders.size, IndexedItemKey({ _, order -> order.id }, s.orders), IndexedItemContentType(s.orders)) { i -> AdminOrdersOrderItem(s.orders[i], onOrderClick) }
                // The footer appears only while pages remain: page 2 of 5 shows it, page 5 of 5
                // hides it.
                if (s.pagination.currentPage < s.pagination.lastPage) {
                    item { AdminOrdersListFooter(s, viewModel) }
                }
            }
        }
    }
}
