/*
 * Feeds one accounting response's summary, escrow summary and comparison into the KPI grid
 * composable without transforming them.
 */
package com.m404.app.ui.vendor

import androidx.compose.runtime.Composable
import com.m404.shared.model.VendorAccountingResponse

internal class AccountingKpiGridItem(private val response: VendorAccountingResponse) {
    @Composable
    operator fun invoke() {
        KpiGrid(
            summary = response.summary,
            escrow = response.escrowSummary,
            comparison = response.comparison,
        )
    }
}
