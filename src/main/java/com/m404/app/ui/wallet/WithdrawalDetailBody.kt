/*
 * Renders a withdrawal's details as a full-size scrolling list of cards spaced 16 dp apart. The
 * status, timeline, amount breakdown and address cards always appear. Further entries depend on
 * the exact status string and on whether optional fields are present.
 */
package com.m404.app.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.shared.model.WithdrawalDetailResponse

internal class WithdrawalDetailBody(
    private val detail: WithdrawalDetailResponse
) {

    @Composable
    operator fun invoke(
        boxScope: BoxScope
    ) {

        // Each item call adds one list entry, so the conditional blocks below only add or leave
        // out entries and never change the order of the fixed cards.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = {

                item {
                    StatusHeaderCard(detail)
                }

                item {
                    TimelineCard(detail.timeline)
                }

                item {
                    AmountBreakdownCard(detail)
                }

                item {
                    AddressCard(detail.address)
                }

                val txid = detail.txid

                if (detail.status == "completed" && !txid.isNullOrEmpty()) {

                    // Reached only when status is exactly "completed" and txid is neither null nor
                    // empty. Copying txid into a local val lets it smart-cast to non-null for
                    // TxidCard.
                    item {
                        TxidCard(txid)
                    }

                }

                val rejectionReason = detail.rejectionReason

                if (detail.status == "cancelled" && !rejectionReason.isNullOrEmpty()) {

                    // Needs status "cancelled" and a non-empty reason. A cancelled withdrawal with
                    // a null reason gets no card here but still gets the entry below.
                    item {
                        RejectionCard(rejectionReason)
                    }

                }

                if (detail.status == "failed" || detail.status == "cancelled") {

                    // Shared by "failed" and "cancelled". For example, "cancelled" with a reason
                    // shows the rejection card and then this entry, while "completed" skips it.
                    item(
                        content = ComposableSingletonsWithdrawalDetailScreenKt.lambda3
                    )

                }

                item(
                    content = ComposableSingletonsWithdrawalDetailScreenKt.lambda4
                )

            }
        )

    }

}
