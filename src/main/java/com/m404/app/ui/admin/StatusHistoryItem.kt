/*
 * Fills one lazy-list row with the loaded order's status history; a non-Content state makes the
 * cast throw.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StatusHistoryItem(
    val state: AdminOrderDetailViewModel.UiState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        StatusHistorySection((state as AdminOrderDetailViewModel.UiState.Content).data.statusHistory)
    }
}
