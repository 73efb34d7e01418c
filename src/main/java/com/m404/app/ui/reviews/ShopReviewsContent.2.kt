package com.m404.app.ui.reviews

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen

internal class ShopReviewsContent(
    private val viewModel: ShopReviewsViewModel,
    private val slug: String,
    private val showReportDialog: MutableState<String?>,
) {
    @Composable
    fun AnimatedContentScope.ShowState(currentState: ShopReviewsViewModel.UiState) {
        when (currentState) {
            is ShopReviewsViewModel.UiState.Loading -> SkeletonListScreen(Modifier, false, false)
            is ShopReviewsViewModel.UiState.Error -> ApiErrorView(
                message = currentState.message,
                onRetry = remember(viewModel, slug) { { viewModel.load(slug) } },
            )
            is ShopReviewsViewModel.UiState.Content -> {
                // Remembered inside the Content branch, so scroll position is lost whenever the
                // state leaves Content.
                val state = rememberLazyListState()
                // True once the last visible item is within three items of the end of the list
                val showLoadMore = remember {
                    // derivedStateOf lets scrolling recompose readers only when the boolean flips,
                    // not on every frame.
                    derivedStateOf {
                        // With no items laid out, lastVisible falls back to 0 and the check is 0
                        // >= -3, so an empty list counts as near the end.
                        val lastVisible = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        // For 20 items, this turns true once index 17 is visible.
                        lastVisible >= state.layoutInfo.totalItemsCount - 3
                    }
                }
                // Keyed on the boolean, so the effect restarts each time it flips.
                LaunchedEffect(showLoadMore.value) { ShopReviewsLoadMoreEffect(viewModel, showLoadMore) }
                PullToRefreshBox(
                    isRefreshing = currentState.isRefreshing,
                    onRefresh = remember(viewModel) { { viewModel.refresh() } },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    ShopReviewsList(currentState, state, showReportDialog)
                }
            }
        }
    }
}
