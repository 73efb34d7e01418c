package com.m404.app.ui.reviews

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.shops.ReviewCard

// Content of the pull-to-refresh box: an empty state or the paged list of reviews.
@Composable
internal fun BoxScope.ShopReviewsContent(
    currentState: ShopReviewsViewModel.UiState,
    listState: LazyListState,
    showReportDialog: MutableState<String?>
) {
            // The state must be Content; any other UiState throws ClassCastException at this cast.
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
                // The caller owns listState, so scroll position lives outside this composable.
                LazyColumn(
                    state = listState,
                ) {
                    // Items are keyed by review id, so ids must be unique within the list, or
                    // Compose throws; keys keep each item's state tied to its review when pages
                    // are appended.
                    itemsIndexed(
                        items = (currentState as ShopReviewsViewModel.UiState.Content).reviews,
                        key = { _, review -> review.id },
                    ) { index, review ->
                        AnimatedListItem(index = index) {
                            // The Box lets the icon button sit over the card's top-end corner.
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                ReviewCard(
                                    review = review,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                )
                                // The tap stores the review id rather than the index, so it still
                                // points at the same review if the list shifts.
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
                    // This trailing item is added after every review, only while more pages are
                    // loading.
                    if ((currentState as ShopReviewsViewModel.UiState.Content).isLoadingMore) {
                        item {
                        }
                    }
                }
            }
}
