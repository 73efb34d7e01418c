/*
 * Lays out the wholesaler dashboard as one scrolling column built from a loaded dashboard state.
 * Shop status, stats, recent orders and escrow summary each appear only when their data is
 * present, while quick actions always show. Taps go to the caller's callbacks, and the vacation
 * switch calls the view model's toggleVacation.
 */
package com.m404.app.ui.grossiste

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.ui.vendor.VendorDashboardViewModel

@Composable
internal fun BoxScope.GrossisteDashboardContent(state: VendorDashboardViewModel.UiState, model: VendorDashboardViewModel, onEditShop: () -> Unit, onViewShop: (String) -> Unit, onManageProducts: () -> Unit, onViewOrders: () -> Unit, onViewEscrows: () -> Unit, onOrderClick: (String) -> Unit) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and moves with
    // it; spacedBy puts 16dp between children.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        // Only shown once the dashboard has loaded its content
        val content = state as VendorDashboardViewModel.UiState.Content
        if (content.shop != null) {
            ShopStatusCard(content.shop, content.vacationToggling, { enabled, reason -> model.toggleVacation(enabled, reason) }, onEditShop, { onViewShop(content.shop.slug) })
        }
        if (content.stats != null) {
            GrossisteStatsGrid(content.stats)
        }
        // Without a shop there is no slug to open, so the quick actions get null instead of a
        // callback.
        val onViewShopAction: (() -> Unit)? = if (content.shop != null) {
            { onViewShop(content.shop.slug) }
        } else {
            null
        }
        GrossisteQuickActions(onManageProducts, onViewOrders, onViewEscrows, onViewShopAction)
        if (content.recentOrders.isNotEmpty()) {
            RecentOrdersSection(content.recentOrders, onOrderClick, onViewOrders)
        }
        if (content.escrowSummary != null) {
            EscrowSummaryCard(content.escrowSummary)
        }
        // The gap below the last card is 16dp spacing, this 8dp spacer and 16dp padding, 40dp in
        // all.
        Spacer(Modifier.height(8.dp))
    }
}
