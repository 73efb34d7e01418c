/*
 * Chooses what the wallet overview shows for the current UI state: a skeleton placeholder while
 * loading, an error view whose retry calls the view model's load, or the wallet content inside
 * pull-to-refresh that calls its refresh. The currency detail, deposit and withdraw callbacks pass
 * unchanged to WalletContentPane.
 */
package com.m404.app.ui.wallet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

// Content shown by the wallet overview's AnimatedContent for each UI state.
@Composable
internal fun AnimatedContentScope.WalletOverviewAnimatedContent(
    currentState: WalletOverviewViewModel.UiState,
    padding: PaddingValues,
    viewModel: WalletOverviewViewModel,
    onCurrencyDetail: (String) -> Unit,
    onDeposit: (String) -> Unit,
    onWithdraw: (String) -> Unit
) {
    when (currentState) {
        is WalletOverviewViewModel.UiState.Loading -> {
            // The skeleton ignores the padding parameter, unlike the other two branches.
            SkeletonDetailScreen()
        }
        is WalletOverviewViewModel.UiState.Error -> {
            Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                // Retry goes through load, not refresh.
                ApiErrorView(
                    message = currentState.message,
                    onRetry = { viewModel.load() }
                )
            }
        }
        is WalletOverviewViewModel.UiState.Content -> {
            // The spinner follows the Content state's isRefreshing flag, so the current content
            // stays visible during a refresh.
            PullToRefreshBox(
                isRefreshing = currentState.isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize().padding(padding)
            ) {
                WalletContentPane(currentState, onCurrencyDetail, onDeposit, onWithdraw)
            }
        }
    }
}
