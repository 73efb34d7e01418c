/*
 * Shows the alert count stat cards as a lazy list item; the cast throws unless state is Content.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AdminAlertsStatsItem(private val state: AdminAlertsViewModel.UiState) {
    @Composable
    fun LazyItemScope.Content() {
        AlertStatsCards((state as AdminAlertsViewModel.UiState.Content).counts)
    }
}
