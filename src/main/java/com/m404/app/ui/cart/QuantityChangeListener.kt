/*
 * Adapts a per-item quantity callback to the two-argument cart callback.
 */
package com.m404.app.ui.cart

import com.m404.shared.model.CartSummaryItemDto

/**
 * onQuantityChange slot: forwards quantity change.
 */
internal class QuantityChangeListener(
    private val onQuantityChange: (Int, Int) -> Unit,
    private val item: CartSummaryItemDto,
) : (Int) -> Unit {
    override fun invoke(quantity: Int) {
        // Passes the bound item's id first, then the new quantity.
        onQuantityChange(item.id, quantity)
    }
}
