/*
 * Shows registrations as a bar chart card with a localized title, on the same chartLabels the
 * sales chart uses.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState

@Composable
internal fun RegistrationChartContent(state: UiState.Content) {
    // Labels and registrationData are passed as given, and the bar color is a fixed ARGB literal
    // rather than a theme color.
    BarChartCard(
        title = stringResource(R.string.admin_dashboard_registrations_chart),
        labels = state.data.chartLabels,
        data = state.data.registrationData,
        barColor = Color(0xFF4CAF50),
    )
}
