/*
 * Renders the user's ban history as a lazy list item from a state captured at construction.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BanHistoryItem(
    private val state: AdminUserDetailViewModel.UiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Throws unless the state is Content.
        BanHistorySection((state as AdminUserDetailViewModel.UiState.Content).data.bans)
    }
}
