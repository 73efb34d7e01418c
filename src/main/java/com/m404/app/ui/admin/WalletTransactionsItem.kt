/*
 * Renders wallet transactions as a lazy list item from a state captured at construction.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WalletTransactionsItem(
    private val state: AdminUserDetailViewModel.UiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The unchecked cast throws if the state is not Content.
        WalletTransactionsSection((state as AdminUserDetailViewModel.UiState.Content).data.walletTransactions)
    }
}
