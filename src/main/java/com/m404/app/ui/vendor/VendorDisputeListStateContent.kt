/*
 * Renders the vendor dispute list for one UiState. It shows a skeleton while loading, an error
 * view with retry, an empty view, or a row of status filter chips above a pull-to-refresh list.
 * The state comes from the caller on each call, while the class keeps the view model and the click
 * callback. Each branch sends user actions back through the view model's load, filterByStatus or
 * refresh, and dispute taps go to onDisputeClick.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

/**
 * Holds the view model that every button, chip and refresh gesture acts on, and the callback that
 * receives the String that DisputeListContent passes when a dispute is tapped.
 */
internal class VendorDisputeListStateContent(
    private val viewModel: VendorDisputeListViewModel,
    private val onDisputeClick: (String) -> Unit
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, state: VendorDisputeListViewModel.UiState) {
        // Only the branch matching the current UiState subtype is composed, so switching state
        // replaces the whole screen body.
        when (state) {
            is VendorDisputeListViewModel.UiState.Loading -> {
                // Header and stats placeholders are turned off, so the skeleton shows only list
                // rows.
                SkeletonListScreen(showHeader = false, showStats = false)
            }
            is VendorDisputeListViewModel.UiState.Error -> {
                val message = state.message
                // Local copies like this let the lambdas below capture the value itself rather
                // than the enclosing instance.
                val viewModel = this.viewModel
                // Retry reruns viewModel.load(), and the text shown comes from the Error state's
                // message.
                ApiErrorView(message, { viewModel.load() })
            }
            is VendorDisputeListViewModel.UiState.Empty -> {
                val viewModel = this.viewModel
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // With an active status filter the empty view offers to clear it
                    EmptyStateView(
                        icon = Icons.Filled.Gavel,
                        title = if (state.selectedStatus != null)
                            stringResource(R.string.vendor_disputes_empty_filtered)
                        else
                            stringResource(R.string.vendor_disputes_empty),
                        subtitle = if (state.selectedStatus != null)
                            stringResource(R.string.vendor_disputes_change_filters)
                        else
                            null,
                        actionLabel = if (state.selectedStatus != null)
                            stringResource(R.string.vendor_disputes_view_all)
                        else
                            null,
                        onClickAction = if (state.selectedStatus != null) {
                            { viewModel.filterByStatus(null) }
                        } else {
                            // With no status filter there is nothing to clear, so the subtitle,
                            // action label and action are all null and only the icon and plain
                            // empty title are passed.
                            null
                        }
                    )
                }
            }
            is VendorDisputeListViewModel.UiState.Content -> {
                val viewModel = this.viewModel
                val onDisputeClick = this.onDisputeClick
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The filter row scrolls sideways and sits outside the refresh box, so it
                    // stays in place while the list is pulled.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        item {
                            // The fixed first chip is selected only when selectedStatus is null,
                            // and tapping it clears the filter.
                            FilterChip(
                                selected = state.selectedStatus == null,
                                onClick = { viewModel.filterByStatus(null) },
                                label = { Text(stringResource(R.string.vendor_disputes_view_all)) }
                            )
                        }
                        // One chip per entry in state.statuses, labelled with the status's
                        // toString(). It is selected by equality with selectedStatus, so with
                        // statuses [A, B] and B selected, only B's chip is highlighted.
                        items(state.statuses) { status ->
                            FilterChip(
                                selected = state.selectedStatus == status,
                                onClick = { viewModel.filterByStatus(status) },
                                label = { Text(status.toString()) }
                            )
                        }
                    }
                    // The spinner follows state.isRefreshing, and a pull calls viewModel.refresh()
                    // without leaving the Content branch.
                    PullToRefreshBox(
                        isRefreshing = state.isRefreshing,
                        onRefresh = { viewModel.refresh() },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The whole Content state, the view model and the click callback are
                        // passed down together for the list itself.
                        DisputeListContent(
                            uiState = state,
                            onDisputeClick = onDisputeClick,
                            viewModel = viewModel
                        )
                    }
                }
            }
        }
    }
}
