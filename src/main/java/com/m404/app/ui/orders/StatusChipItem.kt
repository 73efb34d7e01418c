/*
 * Draws the chip for one status picked by index, selected when it equals the content state's
 * selected status, and passes that status on click.
 */
package com.m404.app.ui.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable

// One status filter chip inside the lazy row of status filters.
internal class StatusChipItem(
    private val items: List<String>,
    private val state: OrderListViewModel.UiState.Content,
    private val onStatusFilter: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the items list, or this throws.
        val s = items[index]
        val selected = state.selectedStatus == s
        FilterChip(
            selected = selected,
            onClick = { onStatusFilter(s) },
            label = { StatusChipLabel(s) },
        )
    }
}
