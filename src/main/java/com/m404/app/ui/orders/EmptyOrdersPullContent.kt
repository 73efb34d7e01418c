/*
 * Fills its box with the empty-orders view, whose clear action resets the filter by calling
 * filterByStatus with null.
 */
package com.m404.app.ui.orders

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.m404.app.ui.orders.OrderListViewModel.UiState

internal class EmptyOrdersPullContent(private val state: UiState, private val viewModel: OrderListViewModel) {
    @Composable
    operator fun BoxScope.invoke() {
        // The cast throws unless the state is UiState.Empty, so build this only for that state.
        val selectedStatus = (state as UiState.Empty).selectedStatus
        EmptyOrdersContent(selectedStatus, { viewModel.filterByStatus(null) }, Modifier.fillMaxSize())
    }
}
