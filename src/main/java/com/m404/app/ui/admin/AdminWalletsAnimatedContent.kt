/*
 * Chooses the admin wallets screen for each UI state: a skeleton while loading, an error view
 * whose retry calls vm.load(), or a pull-to-refresh box that wraps the list built by
 * AdminWalletsPullToRefreshContent. The class is itself a composable function of the animated
 * scope and the state.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

/**
 * The two callbacks are passed through, unchanged, to the list content.
 */
internal class AdminWalletsAnimatedContent(
    private val vm: AdminWalletsViewModel,
    private val onWithdraw: (String) -> Unit,
    private val onAudit: () -> Unit,
) : @Composable (AnimatedContentScope, AdminWalletsViewModel.UiState) -> Unit {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(scope: AnimatedContentScope, s: AdminWalletsViewModel.UiState) {
        // Only the Content branch can refresh: s.isRefreshing drives the indicator, and a pull
        // calls vm.refresh(), while Error recovers through vm.load().
        when (s) {
            is AdminWalletsViewModel.UiState.Loading ->
                SkeletonDetailScreen()

            is AdminWalletsViewModel.UiState.Error ->
                ApiErrorView(message = s.message, onRetry = { vm.load() })

            is AdminWalletsViewModel.UiState.Content ->
                PullToRefreshBox(
                    isRefreshing = s.isRefreshing,
                    onRefresh = { vm.refresh() },
                    modifier = Modifier.fillMaxSize(),
                    content = { AdminWalletsPullToRefreshContent(s, onWithdraw, onAudit)(this) },
                )
        }
    }
}
