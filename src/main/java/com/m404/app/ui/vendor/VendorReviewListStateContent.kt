/*
 * Chooses what the vendor review list shows for the current UI state: a skeleton while loading, an
 * error view with retry, an empty-state message, or the review list. Every branch applies the
 * given scaffold padding, and all but the error branch also fill the screen.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

@Composable
internal fun AnimatedContentScope.VendorReviewListStateContent(
    s: VendorReviewListViewModel.UiState,
    viewModel: VendorReviewListViewModel,
    padding: PaddingValues,
) {
    // The error branch hands viewModel.load to the error view as its retry action.
    when (s) {
        is VendorReviewListViewModel.UiState.Loading -> SkeletonListScreen(Modifier.fillMaxSize().padding(padding))
        is VendorReviewListViewModel.UiState.Error -> Box(Modifier.padding(padding)) { ApiErrorView(s.message, viewModel::load) }
        is VendorReviewListViewModel.UiState.Empty -> Box(
            Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // Offer a "view all" action only while a filter is active
            val hasFilter = s.selectedRating != null || s.selectedReplied != null
            EmptyStateView(
                Icons.Filled.RateReview,
                stringResource(R.string.vendor_reviews_empty),
                actionLabel = if (hasFilter) stringResource(R.string.vendor_reviews_view_all) else null,
                onAction = if (hasFilter) {
                    {
                        // Both filters are passed null, which also covers the case where only one
                        // of rating or replied was set.
                        viewModel.filterByRating(null)
                        viewModel.filterByReplied(null)
                    }
                } else {
                    // With no filter set there is nothing to clear, so the empty view gets neither
                    // an action label nor a callback.
                    null
                },
            )
        }
        is VendorReviewListViewModel.UiState.Content -> ReviewListContent(s, viewModel, Modifier.fillMaxSize().padding(padding))
    }
}
