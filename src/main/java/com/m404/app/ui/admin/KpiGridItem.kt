/*
 * Places the KPI grid in a lazy list as an animated item.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState
import com.m404.app.ui.components.AnimatedListItem

@Composable
internal fun LazyItemScope.KpiGridItem(state: UiState.Content) {
    // Index 0 is the lowest of the dashboard items' indices, which run from 0 here to 4 in
    // WalletHealthItem.
    AnimatedListItem(index = 0) {
        KpiGridContent(state)
    }
}
