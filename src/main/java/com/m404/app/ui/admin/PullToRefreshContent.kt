/*
 * Builds the scrolling dashboard body inside the pull-to-refresh box: a padded LazyColumn with one
 * item per section, all reading the same Content state.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.PullToRefreshContent(state: AdminDashboardViewModel.UiState.Content) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each dashboard section is its own list item
        item { KpiGridItem(state) }

        item { CommissionCardsItem(state) }

        item { SalesChartItem(state) }

        item { RegistrationChartItem(state) }

        item { WalletHealthItem(state) }

        // This spacer adds room at the end. With the 16 dp item spacing and 16 dp padding, the
        // wallet card ends 48 dp above the list's bottom edge.
        item { Spacer(Modifier.height(16.dp)) }
    }
}
