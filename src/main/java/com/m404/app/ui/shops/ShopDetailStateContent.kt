/*
 * Renders the shop detail body for the current UI state: a skeleton while loading, an error view
 * with retry, or the loaded content wired to the view model. The full scaffold padding wraps the
 * loading and error views, while the content receives only the top inset.
 */
package com.m404.app.ui.shops

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

@Composable
fun AnimatedContentScope.ShopDetailStateContent(
    currentState: ShopDetailViewModel.UiState,
    padding: PaddingValues,
    slug: String,
    onProductClick: (String) -> Unit,
    onAllReviews: (String) -> Unit,
    viewModel: ShopDetailViewModel
) {
    when (currentState) {
        is ShopDetailViewModel.UiState.Loading -> {
            Box(Modifier.padding(padding)) { SkeletonDetailScreen() }
        }

        is ShopDetailViewModel.UiState.Error -> {
            Box(Modifier.padding(padding)) {
                // Retry calls load with the slug, so the load for this shop starts again rather
                // than going through refresh.
                ApiErrorView(
                    message = currentState.message,
                    onRetry = { viewModel.load(slug) }
                )
            }
        }

        is ShopDetailViewModel.UiState.Content -> {
            // Refresh, paging and tab selection are passed as lambdas that forward to the view
            // model.
            ShopDetailContent(
                state = currentState,
                slug = slug,
                topPad = padding.calculateTopPadding(),
                onProductClick = onProductClick,
                onAllReviews = onAllReviews,
                onRefresh = { viewModel.refresh() },
                onLoadMoreProducts = { viewModel.loadMoreProducts() },
                onSelectTab = { viewModel.selectTab(it) }
            )
        }
    }
}
