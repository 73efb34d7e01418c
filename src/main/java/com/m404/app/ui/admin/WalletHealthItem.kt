/*
 * Places the wallet health panel in a lazy list as an animated item.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState
import com.m404.app.ui.components.AnimatedListItem

@Composable
internal fun LazyItemScope.WalletHealthItem(state: UiState.Content) {
    // Index 4 is the highest of the dashboard items' indices, coming after RegistrationChartItem's
    // 3.
    AnimatedListItem(index = 4) {
        WalletHealthContent(state)
    }
}
