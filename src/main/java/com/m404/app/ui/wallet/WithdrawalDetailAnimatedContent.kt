/*
 * Renders one state of a withdrawal detail screen: a skeleton while loading, an error view with a
 * retry, or the loaded detail inside a pull-to-refresh container. The class holds the padding,
 * view model and currency/id pair, so invoke needs only the current UiState. Retry calls load with
 * that pair. Pull-to-refresh calls refresh, which reuses the pair the view model stored on its
 * last load.
 */
package com.m404.app.ui.wallet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

class WithdrawalDetailAnimatedContent(
    private val padding: PaddingValues,
    private val viewModel: WithdrawalDetailViewModel,
    private val currency: String,
    private val withdrawalId: String,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        state: WithdrawalDetailViewModel.UiState,
    ) {
        when (state) {
            is WithdrawalDetailViewModel.UiState.Loading -> {
                // Loading is drawn without the padding that the other two branches apply.
                SkeletonDetailScreen()
            }
            is WithdrawalDetailViewModel.UiState.Error -> {
                // Keyed on the view model and both ids, so the retry lambda is rebuilt only when
                // one of them changes; retry goes through load, which shows the skeleton again
                // first.
                val onRetry = remember(viewModel, currency, withdrawalId) {
                    { viewModel.load(currency, withdrawalId) }
                }
                Box(modifier = Modifier.padding(padding)) {
                    ApiErrorView(message = state.message, onRetry = onRetry)
                }
            }
            is WithdrawalDetailViewModel.UiState.Content -> {
                // refresh takes no ids, so the view model is the only key; it depends on load
                // having stored the currency and id earlier.
                val onRefresh = remember(viewModel) {
                    { viewModel.refresh() }
                }
                // The spinner follows state.isRefreshing, which is true only while a refresh
                // started from Content is waiting for its response.
                PullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize().padding(padding),
                ) {
                    DetailContent(state.detail)
                }
            }
        }
    }
}
