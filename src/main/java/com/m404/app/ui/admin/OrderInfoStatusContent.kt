/*
 * Shows an admin order's status as a badge by passing it to OrderStatusBadge.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminOrderDetailDto

internal class OrderInfoStatusContent(private val order: AdminOrderDetailDto) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        com.m404.app.ui.components.OrderStatusBadge(order.status)
    }
}
