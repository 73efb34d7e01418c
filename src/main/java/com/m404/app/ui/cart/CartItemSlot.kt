/*
 * Builds one cart item row, with its callbacks bound to this item's id.
 */
package com.m404.app.ui.cart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.app.ui.cart.components.CartItemRow
import com.m404.shared.model.CartSummaryItemDto

/**
 * Cart item row slot: inside AnimatedListItem, renders the item row.
 */
internal class CartItemSlot(
    private val item: CartSummaryItemDto,
    private val onQuantityChange: (Int, Int) -> Unit,
    private val onRemoveItem: (Int) -> Unit,
    private val state: CartViewModel.UiState.Content,
) {
    @Composable
    operator fun invoke() {
        // Keyed on callback and item, so the same listener is reused across recompositions and
        // rebuilt only when either changes.
        val quantityChangeListener = remember(onQuantityChange, item) { QuantityChangeListener(onQuantityChange, item) }
        val removeItemListener = remember(onRemoveItem, item) { RemoveItemListener(onRemoveItem, item) }
        // The row is enabled only when neither isUpdating nor isClearing is set.
        CartItemRow(
            item = item,
            onQuantityChange = quantityChangeListener,
            onRemove = removeItemListener,
            enabled = !state.isUpdating && !state.isClearing,
        )
    }
}
