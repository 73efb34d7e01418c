/*
 * Shows sales as a line chart card with a localized title, on the same chartLabels as the
 * registration chart.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState

@Composable
internal fun SalesChartContent(state: UiState.Content) {
    // The fill reuses the line's color at 0.15 alpha, so line and area share one hue; both are
    // fixed literals, not theme colors.
    LineChartCard(
        title = stringResource(R.string.admin_dashboard_sales_chart),
        labels = state.data.chartLabels,
        data = state.data.salesData,
        lineColor = Color(0xFF2196F3),
        fillColor = Color(0xFF2196F3).copy(alpha = 0.15f),
    )
}
