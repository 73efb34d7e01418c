/*
 * Picks what to show for each UiState: a skeleton while loading, an error view whose retry reloads
 * the order by orderId, or the order content inside a pull-to-refresh box that calls
 * viewModel.refresh().
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

internal class UiStateContent(
    private val viewModel: VendorOrderDetailViewModel,
    private val orderId: String,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, s: VendorOrderDetailViewModel.UiState) {
        when (s) {
            is VendorOrderDetailViewModel.UiState.Loading -> SkeletonDetailScreen()
            is VendorOrderDetailViewModel.UiState.Error -> {
                // Keyed on orderId too, so a different order gets a retry lambda that loads that
                // order.
                val onRetry = remember(viewModel, orderId) { { viewModel.load(orderId) } }
                ApiErrorView(message = s.message, onRetry = onRetry)
            }
            is VendorOrderDetailViewModel.UiState.Content -> {
                // Read here in composition so ProofPhotoContent can use its ContentResolver.
                val context = LocalContext.current
                val onRefresh = remember(viewModel) { { viewModel.refresh() } }
                PullToRefreshBox(
                    isRefreshing = false,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // A new ProofPhotoContent is built on each recomposition, but its callbacks
                    // are remembered inside, so they stay stable.
                    ProofPhotoContent(s, viewModel, context, orderId).invoke(this@PullToRefreshBox)
                }
            }
        }
    }
}
