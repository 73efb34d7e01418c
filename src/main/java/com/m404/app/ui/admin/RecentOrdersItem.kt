/*
 * Renders the user's recent orders as a lazy list item from a state captured at construction.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RecentOrdersItem(
    private val state: AdminUserDetailViewModel.UiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // A non-Content state makes this cast throw.
        RecentOrdersSection((state as AdminUserDetailViewModel.UiState.Content).data.recentOrders)
    }
}
