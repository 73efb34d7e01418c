/*
 * Maps the admin support list state to its screen: a skeleton while loading, an error view whose
 * retry calls vm.load, and the ticket list inside pull-to-refresh once content exists.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen

/**
 * Holds the view model and ticket-click callback so that invoke needs only the current state.
 */
internal class AdminSupportContentLambda(
    private val vm: AdminSupportListViewModel,
    private val onTicketClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, s: AdminSupportListViewModel.UiState) {
        when (s) {
            is AdminSupportListViewModel.UiState.Loading -> SkeletonListScreen()
            is AdminSupportListViewModel.UiState.Error -> ApiErrorView(s.message, vm::load)
            is AdminSupportListViewModel.UiState.Content -> PullToRefreshBox(
                s.isRefreshing, { vm.refresh() },
                Modifier.fillMaxSize(),
            ) {
                AdminSupportTicketsContent(s, vm, onTicketClick)
            }
        }
    }
}
