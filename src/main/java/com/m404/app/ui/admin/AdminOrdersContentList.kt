/*
 * Draws the orders list for a Content state as an extension on BoxScope, so it runs inside a box
 * container such as the pull-to-refresh box. It holds the state, click callback and view model,
 * and lays out a header, one row per order and, while pages remain, a footer, matching the list in
 * the animated content path.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content path for [AdminOrdersScreen] — the [LazyColumn] shown inside the
 * pull-to-refresh box: a header, one row per order, and a footer while more
 * pages remain.
 */
internal class AdminOrdersContentList(
    private val state: AdminOrdersViewModel.UiState.Content,
    private val onOrderClick: (String) -> Unit,
    private val viewModel: AdminOrdersViewModel,
) {
    @Composable
    operator fun BoxScope.invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { AdminOrdersListHeader(state) }
            // Order ids serve as keys and must be unique, as LazyColumn rejects duplicate keys.
            itemsIndexed(state.orders, key = { _, order -> order.id }) { _, order -> AdminOrdersOrderItem(order, onOrderClick) }
            if (state.pagination.currentPage < state.pagination.lastPage) {
                item { AdminOrdersListFooter(state, viewModel) }
            }
        }
    }
}
