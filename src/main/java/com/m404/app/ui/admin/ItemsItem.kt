/*
 * Fills one lazy-list row with the loaded order's items; the state must be Content, or the cast
 * throws.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ItemsItem(
    val state: AdminOrderDetailViewModel.UiState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ItemsSection((state as AdminOrderDetailViewModel.UiState.Content).data.items)
    }
}
