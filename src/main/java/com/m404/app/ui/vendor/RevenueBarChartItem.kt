/*
 * Draws the revenue bar chart from a response's time series, overlaying the comparison's previous
 * series when one is present.
 */
package com.m404.app.ui.vendor

import androidx.compose.runtime.Composable
import com.m404.shared.model.VendorAccountingResponse

internal class RevenueBarChartItem(private val response: VendorAccountingResponse) {
    @Composable
    operator fun invoke() {
        // This is null when the response has no comparison.
        val previousSeries = response.comparison?.previousTimeSeries
        RevenueBarChart(
            data = response.timeSeries,
            previousData = previousSeries,
        )
    }
}
