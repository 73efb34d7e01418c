/*
 * Places the sales chart in a lazy list as an animated item.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState
import com.m404.app.ui.components.AnimatedListItem

@Composable
internal fun LazyItemScope.SalesChartItem(state: UiState.Content) {
    // Index 2 comes after CommissionCardsItem's 1 and before RegistrationChartItem's 3 among the
    // dashboard items' indices.
    AnimatedListItem(index = 2) {
        SalesChartContent(state)
    }
}
