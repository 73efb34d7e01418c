/*
 * Draws the lazy list item at a given index as a payment method card and passes the navigation
 * callback through unchanged.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.PaymentMethodDto

internal class ItemContentC(
    private val items: List<PaymentMethodDto>,
    private val onNavigate: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, because the list indexer throws outside that range.
        val method = items[index]
        PaymentMethodCard(method = method, onNavigate = onNavigate)
    }
}
