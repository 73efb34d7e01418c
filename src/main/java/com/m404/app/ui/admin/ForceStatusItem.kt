/*
 * Fills the lazy-list row for forcing an order status and forwards each chosen status and reason
 * to the view model's forceStatus.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ForceStatusItem(
    val state: AdminOrderDetailViewModel.UiState,
    val viewModel: AdminOrderDetailViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The state must be Content; any other state makes this cast throw.
        val content = state as AdminOrderDetailViewModel.UiState.Content
        ForceStatusSection(
            content.data.allowedStatusTransitions,
            content.data.order.status,
            content.isActioning,
            { status: String, reason: String -> viewModel.forceStatus(status, reason) },
        )
    }
}
