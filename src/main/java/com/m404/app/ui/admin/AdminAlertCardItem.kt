/*
 * Wraps one admin alert in a composable card whose acknowledge action passes that alert's id to
 * the view model's acknowledge call.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import com.m404.shared.model.AdminAlertDto

class AdminAlertCardItem(
    private val alert: AdminAlertDto,
    private val vm: AdminAlertsViewModel,
    private val onNavigateToOrder: (String) -> Unit
) {
    @Composable
    fun Content() {
        AlertCard(alert = alert, onAcknowledge = { vm.acknowledge(alert.id) }, onNavigateToOrder = onNavigateToOrder)
    }
}
