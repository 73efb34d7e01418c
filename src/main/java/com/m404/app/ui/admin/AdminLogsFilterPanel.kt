/*
 * Turns the logs filter section into a lazy-list item. Each field edit, plus the apply and clear
 * actions, goes straight to the matching view model method, and the view model holds all filter
 * state.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AdminLogsFilterPanel(
    private val state: AdminLogsViewModel.UiState,
    private val vm: AdminLogsViewModel
) : @Composable (LazyItemScope) -> Unit {
    @androidx.compose.runtime.Composable
    public override fun invoke(scope: LazyItemScope) {
        LogsFilterSection(
            content = state as AdminLogsViewModel.UiState.Content,
            onAdminIdChange = { vm.setFilterAdminId(it) },
            onActionChange = { vm.setFilterAction(it) },
            onTargetTypeChange = { vm.setFilterTargetType(it) },
            onDateFromChange = { vm.setFilterDateFrom(it) },
            onDateToChange = { vm.setFilterDateTo(it) },
            onApply = { vm.applyFilters() },
            onClear = { vm.clearFilters() }
        )
    }
}
