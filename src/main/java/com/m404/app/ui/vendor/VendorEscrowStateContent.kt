/*
 * Renders the vendor escrow list for each UiState: a list skeleton with no avatars or actions
 * while loading, an error view that retries through load, an empty-state message, or
 * EscrowsTabContent. Filtering, refresh and paging go back to VendorEscrowListViewModel. Order
 * taps are passed out through the onOrderClick callback given to the constructor. The empty
 * message changes depending on whether a status filter is selected.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.vendor.VendorEscrowListViewModel.UiState

/**
 * onOrderClick receives the String that EscrowsTabContent reports for a tapped order.
 */
class VendorEscrowStateContent(
    private val escrowViewModel: VendorEscrowListViewModel,
    private val onOrderClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, state: UiState) {
        // Four branches. Only Empty and Content read fields of the state.
        when (state) {
            is UiState.Loading -> SkeletonListScreen(showAvatar = false, showAction = false)

            is UiState.Error -> ApiErrorView(message = state.message, onRetry = { escrowViewModel.load() })

            is UiState.Empty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Example: with selectedStatus set, the title uses the filtered-empty text, the
                // change-filters and view-all labels appear, and the action calls
                // filterByStatus(null) to clear the filter. With selectedStatus null, the plain
                // empty title shows and both labels are null.
                EmptyStateView(
                    icon = Icons.Filled.AccountBalanceWallet,
                    title = if (state.selectedStatus != null) stringResource(R.string.vendor_escrows_empty_filtered) else stringResource(R.string.vendor_escrows_empty),
                    actionLabel = if (state.selectedStatus != null) stringResource(R.string.vendor_escrows_change_filters) else null,
                    secondaryActionLabel = if (state.selectedStatus != null) stringResource(R.string.vendor_escrows_view_all) else null,
                    onAction = if (state.selectedStatus != null) {
                        { escrowViewModel.filterByStatus(null) }
                    } else {
                        // With no filter selected there is nothing to clear, so no action is
                        // offered.
                        null
                    },
                )
            }

            is UiState.Content -> EscrowsTabContent(
                state = state,
                onOrderClick = onOrderClick,
                onFilterSelect = escrowViewModel::filterByStatus,
                onRefresh = escrowViewModel::refresh,
                onLoadMore = escrowViewModel::loadMore,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
