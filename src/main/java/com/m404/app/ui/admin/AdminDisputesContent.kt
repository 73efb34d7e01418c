/*
 * Renders the admin disputes screen body by switching on the view model's UI state: a skeleton
 * list while loading, an error view whose retry calls load, a centered empty-state placeholder, or
 * the dispute list wrapped in pull-to-refresh. The class holds the view model and click callback
 * so the composable extension, which must run inside an AnimatedContentScope, can route retry,
 * refresh and item clicks back to them.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

internal class AdminDisputesContent(
    private val viewModel: AdminDisputesViewModel,
    private val onDisputeClick: (String) -> Unit,
) {
    @Composable
    fun AnimatedContentScope.Content(s: AdminDisputesViewModel.UiState) {
        // Each branch maps one state type to one layout; retry uses load while pull-to-refresh
        // uses refresh.
        when (s) {
            is AdminDisputesViewModel.UiState.Loading -> SkeletonListScreen(Modifier, false)
            is AdminDisputesViewModel.UiState.Error -> ApiErrorView(
                message = s.message,
                onRetry = { viewModel.load() },
            )
            is AdminDisputesViewModel.UiState.Empty -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                EmptyStateView(
                    icon = Icons.Filled.Gavel,
                    title = stringResource(R.string.admin_disputes_empty_title),
                    subtitle = stringResource(R.string.admin_disputes_empty_subtitle),
                )
            }
            is AdminDisputesViewModel.UiState.Content -> {
                // The refresh indicator reads isRefreshing from the Content state itself, so the
                // list stays on screen while a refresh runs.
                PullToRefreshBox(
                    isRefreshing = s.isRefreshing,
                    onRefresh = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The view model is passed down along with the state, so the list can call it
                    // directly.
                    AdminDisputesListContent(
                        s = s,
                        onDisputeClick = onDisputeClick,
                        viewModel = viewModel,
                    )
                }
            }
        }
    }
}
