/*
 * Places the commission cards in a lazy list as an animated item.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState
import com.m404.app.ui.components.AnimatedListItem

@Composable
internal fun LazyItemScope.CommissionCardsItem(state: UiState.Content) {
    // Index 1 follows KpiGridItem's 0 and comes before SalesChartItem's 2 among the dashboard
    // items' indices.
    AnimatedListItem(index = 1) {
        CommissionCardsContent(state)
    }
}
