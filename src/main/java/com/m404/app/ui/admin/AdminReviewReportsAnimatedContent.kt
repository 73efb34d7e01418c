/*
 * Chooses what the admin review-reports screen shows for one UI state: a skeleton list while
 * loading, an error view with retry, a centred empty message, or the report list wrapped in
 * pull-to-refresh. It is an extension on AnimatedContentScope, so it is meant to run as the body
 * of an AnimatedContent that switches on the state. The view model supplies the retry and refresh
 * actions.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedContentScope.AdminReviewReportsAnimatedContent(
    viewModel: AdminReviewReportsViewModel,
    s: AdminReviewReportsViewModel.UiState,
) {
    when (s) {
        is AdminReviewReportsViewModel.UiState.Loading -> {
            SkeletonListScreen(modifier = Modifier.fillMaxSize())
        }

         is AdminReviewReportsViewModel.UiState.Error -> {
            // Retry calls load() rather than refresh(), which is the action the Content branch
            // wires to the pull gesture.
            ApiErrorView(message = s.message, onRetry = { viewModel.load() })
        }

         is AdminReviewReportsViewModel.UiState.Empty -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyStateView(
                    icon     = Icons.Filled.RateReview,
                    title    = stringResource(R.string.admin_reviews_empty_title),
                    subtitle = stringResource(R.string.admin_reviews_empty_subtitle),
                )
            }
        }

         is AdminReviewReportsViewModel.UiState.Content -> {
            // The spinner follows the isRefreshing flag carried inside Content, so the list stays
            // on screen during a refresh instead of switching to Loading.
            PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh    = { viewModel.refresh() },
                modifier     = Modifier.fillMaxSize(),
            ) {
                AdminReviewReportsListContent(s, viewModel)
            }
        }
    }
}
