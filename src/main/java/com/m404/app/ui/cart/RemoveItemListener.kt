/*
 * Adapts a no-argument remove callback to the cart's id-based callback.
 */
package com.m404.app.ui.cart

import com.m404.shared.model.CartSummaryItemDto

/**
 * onRemove slot: forwards remove-item.
 */
internal class RemoveItemListener(
    private val onRemoveItem: (Int) -> Unit,
    private val item: CartSummaryItemDto,
) : () -> Unit {
    override fun invoke() {
        // Sends the bound item's id.
        onRemoveItem(item.id)
    }
}
