/*
 * Renders the home screen body for one UiState value, choosing between a loading skeleton, an
 * error view with retry, an empty-state message, or the pull-to-refresh content list. The
 * navigation callbacks are fixed at construction and passed unchanged to HomeScreenContent. Retry
 * and pull-to-refresh call back into the view model's load and refresh, which change the state
 * that later reaches invoke.
 */
package com.m404.app.ui.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.home.HomeViewModel.UiState

/**
 * Called like a composable function through its invoke operator, so a caller writes
 * instance(scope, state) inside an animated content block.
 */
internal class HomeScreenAnimatedContent(
    private val viewModel: HomeViewModel,
    private val onSeeAllCategories: () -> Unit,
    private val onCategoryClick: (categoryId: String) -> Unit,
    private val onSeeAllProducts: () -> Unit,
    private val onProductClick: (itemId: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, currentState: UiState) {
        // The when is exhaustive over the sealed UiState, so adding a subclass requires a new
        // branch here.
        when (currentState) {
            is UiState.Loading -> SkeletonListScreen(Modifier, false, false)

            is UiState.Error -> ApiErrorView(
                message = currentState.message,
                onRetry = viewModel::load,
            )

            is UiState.Content -> {
                // The empty view appears only when all three lists are empty; for example, one
                // featured category with no products still takes the else branch and shows
                // content.
                if (currentState.featuredCategories.isEmpty() && currentState.popularProducts.isEmpty() && currentState.recentProducts.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        EmptyStateView(
                            icon = Icons.Filled.Home,
                            title = stringResource(R.string.home_empty_title),
                            description = stringResource(R.string.home_empty_subtitle),
                        )
                    }
                } else {
                    // isRefreshing drives the indicator: refresh marks the current Content as
                    // refreshing, and the Content built after a successful fetch has it false
                    // again.
                    PullToRefreshBox(
                        isRefreshing = currentState.isRefreshing,
                        onRefresh = viewModel::refresh,
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        HomeScreenContent(
                            state = currentState,
                            onSeeAllCategories = onSeeAllCategories,
                            onCategoryClick = onCategoryClick,
                            onSeeAllProducts = onSeeAllProducts,
                            onProductClick = onProductClick,
                        )
                    }
                }
            }
        }
    }
}
