package com.m404.app.ui.grossiste

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.m404.app.ui.vendor.VendorOrderListViewModel

/**
 * One chip of the status filter row; clicking it filters the order list by that status.
 */
private class GrossisteStatusChipItem(
    private val items: List<String>,
    private val state: VendorOrderListViewModel.UiState.Content,
    private val onStatusFilter: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index must be within items. The status is captured here, so a click always reports
        // this chip's own status.
        val status = items[index]
        // A chip shows as selected only when it equals state.selectedStatus. If that matches no
        // item, no chip is highlighted.
        FilterChip(
            selected = state.selectedStatus == status,
            onClick = { onStatusFilter(status) },
            label = { Text(status) },
        )
    }
}
