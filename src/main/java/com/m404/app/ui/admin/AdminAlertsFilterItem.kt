/*
 * Adapts the filter section into a lazy list item, sending severity and acknowledged edits to the
 * view model's setters, with apply and clear as separate calls.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AdminAlertsFilterItem(
    private val state: AdminAlertsViewModel.UiState,
    private val vm: AdminAlertsViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        AlertsFilterSection(
            state = state as AdminAlertsViewModel.UiState.Content,
            onSeverityChange = { vm.setFilterSeverity(it) },
            onAcknowledgedChange = { vm.setFilterAcknowledged(it) },
            onApply = { vm.applyFilters() },
            onClear = { vm.clearFilters() }
        )
    }
}
