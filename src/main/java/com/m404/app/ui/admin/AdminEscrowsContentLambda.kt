/*
 * Chooses what the admin escrow screen shows for each view model state: a skeleton list while
 * loading, an error view whose retry calls load, a centered empty message, or a pull-to-refresh
 * list. The view model supplies the retry and refresh actions and is passed down to the list rows.
 * Callbacks are wrapped in remember keyed on the view model, so recompositions reuse the same
 * lambda until the view model instance changes.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

// Content of the AnimatedContent that switches between the escrow list states.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedContentScope.AdminEscrowsContent(
    s: AdminEscrowsViewModel.UiState,
    viewModel: AdminEscrowsViewModel,
    onOrderClick: (String) -> Unit,
) {
    // Each state draws its own layout; errors retry through load, while a loaded list refreshes
    // through refresh.
    when (s) {
        is AdminEscrowsViewModel.UiState.Loading -> SkeletonListScreen(showHeader = false)

        is AdminEscrowsViewModel.UiState.Error ->
            ApiErrorView(s.message, remember(viewModel) { { viewModel.load() } })

        is AdminEscrowsViewModel.UiState.Empty ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The surrounding full-size Box with center alignment keeps the empty view in the
                // middle of the available area.
                EmptyStateView(
                    icon = Icons.Filled.AccountBalanceWallet,
                    title = stringResource(R.string.admin_escrows_empty_title),
                    subtitle = stringResource(R.string.admin_escrows_empty_subtitle),
                )
            }

        is AdminEscrowsViewModel.UiState.Content -> {
            // The refresh indicator follows the Content state's own isRefreshing flag, so the
            // current list stays visible while it refreshes.
            PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = remember(viewModel) { { viewModel.refresh() } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The list has 16dp side padding, 12dp top and bottom padding, and 12dp between
                // items.
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Row items receive the view model directly, so each row can send its actions
                    // to it.
                    adminEscrowItems(
                        items = s.escrows,
                        onOrderClick = onOrderClick,
                        viewModel = viewModel,
                    )
                }
            }
        }
    }
}
