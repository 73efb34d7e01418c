/*
 * Wraps a vendor accounting response as a lazy-list item that renders its payment-method and
 * order-type breakdowns through BreakdownSection.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.VendorAccountingResponse

internal class BreakdownItem(private val data: VendorAccountingResponse) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BreakdownSection(data.paymentMethodBreakdown, data.orderTypeBreakdown)
    }
}
