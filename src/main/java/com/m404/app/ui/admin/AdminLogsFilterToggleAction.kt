/*
 * Provides a row-scoped toolbar action: a filter icon button that asks the view model to show or
 * hide the filter panel.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AdminLogsFilterToggleAction(private val vm: AdminLogsViewModel,
    private val stateDelegate: State<AdminLogsViewModel.UiState>) : @Composable (RowScope) -> Unit {
    @androidx.compose.runtime.Composable
    public override fun invoke(scope: RowScope) {
        // Reading the State's value during composition subscribes this action to it. The button
        // then appears or disappears as the UiState changes.
        val state = stateDelegate.value
        // The filter toggle is only offered once logs have loaded
        if ((state is AdminLogsViewModel.UiState.Content)) {
            androidx.compose.material3.IconButton(
                onClick = { vm.toggleFilters() },
                content = { Icon(Icons.Filled.FilterList, contentDescription = null) }
            )
        }
    }
}
