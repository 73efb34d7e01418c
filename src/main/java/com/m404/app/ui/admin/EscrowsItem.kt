/*
 * Fills one lazy-list row with the loaded order's escrows; the state must be Content, or the cast
 * throws.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EscrowsItem(
    val state: AdminOrderDetailViewModel.UiState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        EscrowsSection((state as AdminOrderDetailViewModel.UiState.Content).data.escrows)
    }
}
