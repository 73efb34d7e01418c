/*
 * Renders one cart row in a lazy list: looks up the item by index, wraps it in an animated list
 * item and hands the row to CartItemSlot.
 */
package com.m404.app.ui.cart

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.CartSummaryItemDto

/**
 * itemsIndexed content slot:
 * shows each `CartSummaryItemDto` in an `AnimatedListItem` with its cart row.
 */
internal class CartItemCell(
    private val items: List<Any>,
    private val onQuantityChange: (Int, Int) -> Unit,
    private val onRemoveItem: (Int) -> Unit,
    private val state: CartViewModel.UiState.Content,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at index must be a CartSummaryItemDto; the cast throws otherwise.
        val item = items[index] as CartSummaryItemDto
        AnimatedListItem(scope, index) {
            CartItemSlot(item, onQuantityChange, onRemoveItem, state).invoke()
        }
    }
}
