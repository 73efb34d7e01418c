/*
 * Draws one order card whose click reports that order's id.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.shared.model.AdminOrderSummaryDto

internal class OrderCardItem(
    private val order: AdminOrderSummaryDto,
    private val onOrderClick: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // Remembered per callback and order, so recompositions reuse the same click object until
        // either changes.
        val onClick = remember(onOrderClick, order) { OrderClickAction(onOrderClick, order) }
        OrderCard(order = order, onClick = onClick)
    }
}
