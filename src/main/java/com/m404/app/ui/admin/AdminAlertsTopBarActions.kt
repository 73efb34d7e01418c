/*
 * Supplies top bar actions for the alerts screen: a filter toggle button that is shown only while
 * the observed UiState is Content.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.m404.app.R

class AdminAlertsTopBarActions(
    private val vm: AdminAlertsViewModel,
    private val state: State<AdminAlertsViewModel.UiState>
) {
    @Composable
    fun RowScope.Content() {
        // Reading state.value inside the composable subscribes it, so the button appears or
        // disappears whenever the state switches to or from Content.
        if (state.value is AdminAlertsViewModel.UiState.Content) {
            IconButton(onClick = { vm.toggleFilters() }) {
                Icon(Icons.Default.FilterList, stringResource(R.string.admin_alerts_filters))
            }
        }
    }
}
