/*
 * Wraps a vendor accounting response as a lazy-list item that renders its revenue-by-currency data
 * with CurrencyPieChart.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.VendorAccountingResponse

internal class RevenuePieChartItem(private val data: VendorAccountingResponse) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { CurrencyPieChart(data.revenueByCurrency) }
}
