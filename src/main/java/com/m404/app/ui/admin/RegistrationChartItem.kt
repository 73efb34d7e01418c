/*
 * Places the registration chart in a lazy list as an animated item.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState
import com.m404.app.ui.components.AnimatedListItem

@Composable
internal fun LazyItemScope.RegistrationChartItem(state: UiState.Content) {
    // Index 3 comes after SalesChartItem's 2 and before WalletHealthItem's 4 among the dashboard
    // items' indices.
    AnimatedListItem(index = 3) {
        RegistrationChartContent(state)
    }
}
