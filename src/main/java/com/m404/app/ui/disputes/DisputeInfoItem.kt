/*
 * Maps a full dispute detail response onto the flat parameters of the dispute information card for
 * one lazy list item.
 */
package com.m404.app.ui.disputes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.DisputeDetailResponse

/**
 * Info item composable emitting the dispute information card.
 */
@Composable
internal fun LazyItemScope.DisputeInfoItem(detail: DisputeDetailResponse) {
    // Status, labels, description and notes come from the dispute, while the name, order number
    // and amount come from the shop, order and escrow.
    com.m404.app.ui.disputes.DisputeInfoCard(
        status = detail.dispute.status,
        statusLabel = detail.dispute.statusLabel,
        reasonLabel = detail.dispute.reasonLabel,
        shopName = detail.shop.name,
        orderNumber = detail.order.orderNumber,
        escrowAmount = detail.escrow.amount,
        description = detail.dispute.description,
        resolutionNotes = detail.dispute.resolutionNotes,
    )
}
