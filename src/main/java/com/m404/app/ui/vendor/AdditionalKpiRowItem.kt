/*
 * Feeds one accounting response's summary and operational metrics into the additional KPI row
 * composable without transforming them.
 */
package com.m404.app.ui.vendor

import androidx.compose.runtime.Composable
import com.m404.shared.model.VendorAccountingResponse

internal class AdditionalKpiRowItem(private val response: VendorAccountingResponse) {
    @Composable
    operator fun invoke() {
        AdditionalKpiRow(
            summary = response.summary,
            operationalMetrics = response.operationalMetrics,
        )
    }
}
