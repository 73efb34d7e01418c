/*
 * Fills one lazy-list row with the loaded order's transactions and deposit address.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TransactionsItem(
    val state: AdminOrderDetailViewModel.UiState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The cast in the first argument smart-casts state for the second, and it throws on any
        // non-Content state.
        TransactionsSection(
            (state as AdminOrderDetailViewModel.UiState.Content).data.transactions,
            state.data.depositAddress,
        )
    }
}
