/*
 * Hands the content state's whole dashboard data to KpiGrid.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState

@Composable
internal fun KpiGridContent(state: UiState.Content) {
    KpiGrid(state.data)
}
