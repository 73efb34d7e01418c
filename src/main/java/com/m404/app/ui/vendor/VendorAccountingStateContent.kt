/*
 * Maps the accounting screen's UiState onto Compose UI: a skeleton while loading, an error view
 * whose retry calls load on the view model, or AccountingContent once content arrives. The class
 * holds only the view model and is invoked like a function with the current state, so every user
 * action on the content screen goes straight back to that view model.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen
import com.m404.app.ui.vendor.VendorAccountingViewModel.UiState

/**
 * Wraps one view model so the state renderer can be called as a function, with each callback
 * handed down bound to a method of that view model.
 */
class VendorAccountingStateContent(
    private val viewModel: VendorAccountingViewModel,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, state: UiState) {
        // Three branches cover the states. Content passes the whole state plus eight callbacks, so
        // withdraw and top-up input, paging of transactions and payouts, and refresh all flow back
        // through the view model.
        when (state) {
            is UiState.Loading -> SkeletonDetailScreen()

            is UiState.Error -> ApiErrorView(message = state.message, onRetry = { viewModel.load() })

            is UiState.Content -> AccountingContent(
                state =               state,
                onWithdrawInputChange = viewModel::onWithdrawInputChange,
                onUseMaxWithdraw      = viewModel::useMaxWithdraw,
                onTopupInputChange    = viewModel::onTopupInputChange,
                onCreateTopup         = viewModel::createTopup,
                onWithdraw            = viewModel::withdraw,
                onLoadMoreTx          = viewModel::loadMoreTransactions,
                onLoadMorePayouts     = viewModel::loadMorePayouts,
                onRefresh             = viewModel::refresh,
                modifier             = Modifier.fillMaxSize(),
            )
        }
    }
}
