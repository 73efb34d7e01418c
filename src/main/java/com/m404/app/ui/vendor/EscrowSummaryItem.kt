/*
 * Wraps a vendor accounting response as a lazy-list item that passes only its escrow summary to
 * EscrowSummarySection.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.VendorAccountingResponse

internal class EscrowSummaryItem(private val data: VendorAccountingResponse) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { EscrowSummarySection(data.escrowSummary) }
}
