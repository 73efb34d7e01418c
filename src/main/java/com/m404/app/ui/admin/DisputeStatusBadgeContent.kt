/*
 * Shows the status badge for an admin dispute detail by passing its status to DisputeStatusBadge.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import com.m404.app.ui.components.DisputeStatusBadge
import com.m404.shared.model.AdminDisputeDetailDto

@Composable
internal fun DisputeStatusBadgeContent(dispute: AdminDisputeDetailDto) {
    DisputeStatusBadge(dispute.status)
}
