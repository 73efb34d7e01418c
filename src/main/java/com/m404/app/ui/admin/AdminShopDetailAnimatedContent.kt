/*
 * Shows one of three screens for the admin shop detail state. Loading shows a skeleton. Error
 * shows an error view whose retry reloads the same shopId. Content is wrapped in a pull-to-refresh
 * box that forwards to the view model's refresh.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

@Composable
internal fun AdminShopDetailAnimatedContent(
    animatedVisibilityScope: AnimatedContentScope,
    uiState: AdminShopDetailViewModel.UiState,
    viewModel: AdminShopDetailViewModel,
    shopId: String,
) {
    when (val s = uiState) {
        is AdminShopDetailViewModel.UiState.Loading ->
            SkeletonDetailScreen()
        is AdminShopDetailViewModel.UiState.Error ->
            ApiErrorView(s.message, onRetry = { viewModel.load(shopId) })
        is AdminShopDetailViewModel.UiState.Content -> {
            // The refresh indicator follows Content.isRefreshing. refresh() sets it to true, and
            // the next fetch replaces the whole Content, whose flag defaults back to false.
            PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                AdminShopDetailRefreshContent(s, viewModel)
            }
        }
    }
}
