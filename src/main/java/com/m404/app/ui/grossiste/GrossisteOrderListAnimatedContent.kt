/*
 * Renders one UI state of the vendor order list view model inside an AnimatedContent scope,
 * mapping each state to a screen: a skeleton while loading, an error view with retry, an empty
 * message, or the paged list. User actions go back to the view model: retry calls load, clearing
 * the filter calls filterByStatus(null), and the list wires paging and filter selection to
 * loadMore, retryLoadMore and filterByStatus.
 */
package com.m404.app.ui.grossiste

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.vendor.VendorOrderListViewModel
import com.m404.app.ui.vendor.VendorOrderListViewModel.UiState

/** Body of the order list's AnimatedContent, rendering one UI state. */
@Composable
internal fun AnimatedContentScope.GrossisteOrderListAnimatedContent(
    targetState: UiState,
    viewModel: VendorOrderListViewModel,
    onOrderClick: (String) -> Unit,
) {
    // Branches on the passed targetState rather than reading the view model, so each animated
    // frame shows the state it was given.
    when (val state = targetState) {
        is UiState.Loading -> {
            SkeletonListScreen(Modifier, false, false)
        }
        is UiState.Error -> ApiErrorView(state.message, onRetry = { viewModel.load() })
        is UiState.Empty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // With a status filter set, the empty view offers an action that clears it through
            // filterByStatus(null); with no filter, actionLabel and onAction are both null.
            EmptyStateView(
                icon = Icons.Default.Receipt,
                message = if (state.selectedStatus != null) stringResource(R.string.grossiste_no_orders_status) else stringResource(R.string.grossiste_no_orders),
                actionLabel = if (state.selectedStatus != null) stringResource(R.string.grossiste_view_all_orders) else null,
                onAction = if (state.selectedStatus != null) ({ viewModel.filterByStatus(null) }) else null,
            )
        }
        is UiState.Content -> GrossisteOrderListContent(
            state = state,
            onOrderClick = onOrderClick,
            onLoadMore = viewModel::loadMore,
            onRetryLoadMore = viewModel::retryLoadMore,
            onFilterSelected = viewModel::filterByStatus,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
