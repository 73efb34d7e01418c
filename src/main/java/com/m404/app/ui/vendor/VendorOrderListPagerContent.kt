/*
 * Picks one tab's content from the pager page index and feeds it a single state snapshot plus
 * view-model callbacks. Each callback is remembered with the view model as key, so the function
 * references stay the same across recompositions and change only when a different view model is
 * passed in. Each branch reads only its own State, so a page subscribes only to the state it
 * shows.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Page content of the vendor order pager: 0 and 1 show all orders, 2 the express orders,
 * 3 the pickup orders; any other page is left empty.
 */
@Suppress("LongParameterList")
@Composable
internal fun PagerScope.VendorOrderListPagerContent(
    page: Int,
    onOrderClick: (String) -> Unit,
    viewModel: VendorOrderListViewModel,
    onPickupClick: () -> Unit,
    uiState: State<VendorOrderListViewModel.UiState>,
    expressState: State<VendorOrderListViewModel.ExpressUiState>,
    assignOrderId: MutableState<String?>,
    pickupState: State<VendorOrderListViewModel.PickupUiState>,
) {
    when (page) {
        0 -> {
            // Reading .value here, rather than in the caller, ties recomposition of this page to
            // changes in uiState alone.
            val state = uiState.value
            val onRemoveClickRef = remember(viewModel) { viewModel::removeOrder }
            val onClearErrorRef = remember(viewModel) { viewModel::clearToastMessage }
            val onLoadMoreRef = remember(viewModel) { viewModel::loadMore }
            // Remembered like the function references above, so the retry lambda is not re-created
            // on each recomposition.
            val onRetry = remember(viewModel) { { viewModel.load() } }
            AllOrdersTabContent(
                state = state,
                onOrderClick = onOrderClick,
                onRemoveClick = onRemoveClickRef,
                onClearErrorClick = onClearErrorRef,
                onLoadMore = onLoadMoreRef,
                onRetry = onRetry,
            )
        }
        // Same wiring as page 0, so pages 0 and 1 show the same list from uiState; each branch
        // keeps its own remembered slots.
        1 -> {
            val state = uiState.value
            val onRemoveClickRef = remember(viewModel) { viewModel::removeOrder }
            val onClearErrorRef = remember(viewModel) { viewModel::clearToastMessage }
            val onLoadMoreRef = remember(viewModel) { viewModel::loadMore }
            val onRetry = remember(viewModel) { { viewModel.load() } }
            AllOrdersTabContent(
                state = state,
                onOrderClick = onOrderClick,
                onRemoveClick = onRemoveClickRef,
                onClearErrorClick = onClearErrorRef,
                onLoadMore = onLoadMoreRef,
                onRetry = onRetry,
            )
        }
        2 -> {
            val state = expressState.value
            // Selecting an order here only writes its id into the hoisted assignOrderId state; no
            // view-model call is made at this point.
            val onAssign = remember { { orderId: String -> assignOrderId.value = orderId } }
            val onDismissErrorRef = remember(viewModel) { viewModel::clearExpressError }
            val onRemoveClickRef = remember(viewModel) { viewModel::loadExpressOrders }
            ExpressTabContent(
                expressState = state,
                onAssign = onAssign,
                onDismissError = onDismissErrorRef,
                onRemoveClick = onRemoveClickRef,
            )
        }
        // Like page 2, the error and reload actions come from the view model, while the pickup
        // click is forwarded unchanged from the caller.
        3 -> {
            val state = pickupState.value
            val onDismissErrorRef = remember(viewModel) { viewModel::clearPickupError }
            val onRemoveClickRef = remember(viewModel) { viewModel::loadPickupOrders }
            PickupTabContent(
                pickupState = state,
                onPickupClick = onPickupClick,
                onDismissError = onDismissErrorRef,
                onRemoveClick = onRemoveClickRef,
            )
        }
        else -> {}
    }
}
