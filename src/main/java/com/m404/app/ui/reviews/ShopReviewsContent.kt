/*
 * Renders the shop reviews screen from the view model's UI state, choosing a loading skeleton, an
 * error view with retry, or a refreshable paged list. ShowState picks the branch, and for content
 * it watches scroll position to decide when more reviews should load, then hands the list itself
 * to ShopReviewsList. The report button on each card writes the chosen review id into the
 * MutableState shared with the owner of ShopReviewsContent.
 */
package com.m404.app.ui.reviews

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.IconButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.shops.ReviewCard

// Content of the pull-to-refresh box: an empty state or the paged list of reviews.
@Composable
internal fun BoxScope.ShopReviewsList(
    currentState: ShopReviewsViewModel.UiState,
    listState: LazyListState,
    showReportDialog: MutableState<String?>
) {
            // Callers must pass a Content state; the cast throws for any other subtype, and the
            // only call shown comes from ShowState's Content branch.
            if ((currentState as ShopReviewsViewModel.UiState.Content).reviews.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    EmptyStateView(
                        icon = Icons.Filled.Star,
                        title = stringResource(R.string.review_empty_title),
                        message = stringResource(R.string.review_shop_no_reviews),
                    )
                }
            } else {
                LazyColumn(
                    state = listState,
                ) {
                    // Keying by review id keeps item state tied to a review when the list changes;
                    // LazyColumn rejects two reviews with the same id.
                    itemsIndexed(
                        items = (currentState as ShopReviewsViewModel.UiState.Content).reviews,
                        key = { _, review -> review.id },
                    ) { index, review ->
                        AnimatedListItem(index = index) {
                            // The Box stacks its children, so the report button sits over the
                            // card's top-right corner instead of below it.
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                ReviewCard(
                                    review = review,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                )
                                // Clicking writes this review's id into the shared state, which is
                                // how the report request leaves this composable.
                                IconButton(
                                    onClick = { showReportDialog.value = review.id },
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(end = 8.dp),
                                ) {
                                }
                            }
                        }
                    }
                    // This extra row counts toward totalItemsCount, so it shifts the load-more
                    // threshold computed in ShowState by one item.
                    if ((currentState as ShopReviewsViewModel.UiState.Content).isLoadingMore) {
                        item {
                        }
                    }
                }
            }
}

/**
 * Holds the view model, shop slug and report-dialog state so that ShowState can reach them without
 * taking them as parameters.
 */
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
                // Remembered inside the Content branch, so a switch to Loading or Error and back
                // gives a fresh state scrolled to the top.
                val state = rememberLazyListState()
                // True once the last visible item is within three items of the end of the list
                val showLoadMore = remember {
                    derivedStateOf {
                        // With nothing visible the index falls back to 0, and for an empty list 0
                        // >= -3 holds, so the flag starts out true.
                        val lastVisible = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        // For example, with 20 items the flag turns true once index 17 is the last
                        // visible one, since 17 >= 20 - 3.
                        lastVisible >= state.layoutInfo.totalItemsCount - 3
                    }
                }
                // Keyed on the boolean, so the effect restarts only when the flag flips, and the
                // previous run is cancelled.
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
