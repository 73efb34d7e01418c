/*
 * Shows the API error view with the Error state's message; retrying calls refresh on the view
 * model.
 */
package com.m404.app.ui.orders

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.orders.OrderListViewModel.UiState

internal class ErrorRefreshContent(private val state: UiState, private val viewModel: OrderListViewModel) {
    @Composable
    operator fun BoxScope.invoke() {
        // The cast throws for any state other than UiState.Error.
        ApiErrorView(message = (state as UiState.Error).message, onRetry = { viewModel.refresh() })
    }
}
