/*
 * Renders the admin dashboard body for the current UiState. Loading shows a skeleton list, and
 * Error shows an error view whose retry calls load(). Content wraps the section list in
 * pull-to-refresh.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedContentScope.AdminDashboardAnimatedContent(
    viewModel: AdminDashboardViewModel,
    s: AdminDashboardViewModel.UiState,
) {
    // Refreshing keeps the Content on screen. The indicator follows s.isRefreshing, and pulling
    // calls refresh() rather than load().
    when (s) {
        is AdminDashboardViewModel.UiState.Loading -> SkeletonListScreen(Modifier, true)

        is AdminDashboardViewModel.UiState.Error -> ApiErrorView(s.message, { viewModel.load() })

        is AdminDashboardViewModel.UiState.Content -> PullToRefreshBox(
            isRefreshing = s.isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // PullToRefreshContent is a BoxScope extension, so it can only be called inside this
            // box's content lambda.
            PullToRefreshContent(s)
        }
    }
}
