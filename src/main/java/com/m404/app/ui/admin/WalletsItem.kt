/*
 * Renders the user's wallets as a lazy list item from a state captured at construction.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WalletsItem(
    private val state: AdminUserDetailViewModel.UiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Only a Content state passes this cast.
        WalletsSection((state as AdminUserDetailViewModel.UiState.Content).data.wallets)
    }
}
