/*
 * Builds the lazy-list row at index i by wrapping that order's card in AnimatedListItem with the
 * same index, and forwards taps as order ids.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.AdminOrderSummaryDto

class OrderItemContent(
    private val items: List<AdminOrderSummaryDto>,
    private val onOrderClick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        AnimatedListItem(index = i) {
            OrderCardItem(order = items[i], onOrderClick = onOrderClick).Content()
        }
    }
}
