/*
 * Wraps a callback so that calling it with no arguments passes the bound order's id.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminOrderSummaryDto

internal class OrderClickAction(
    private val onOrderClick: (String) -> Unit,
    private val order: AdminOrderSummaryDto,
) : () -> Unit {
    override fun invoke() = onOrderClick(order.id)
}
