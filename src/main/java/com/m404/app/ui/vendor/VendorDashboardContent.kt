package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Dashboard body for loaded data. Optional sections are skipped when their data is null or empty,
 * so only the sections with data appear.
 */
@Composable
private fun VendorDashboardContent(
    state: VendorDashboardViewModel.UiState.Content,
    viewModel: VendorDashboardViewModel,
    onEditShop: () -> Unit,
    onViewShop: (String) -> Unit,
    onManageProducts: () -> Unit,
    onViewOrders: () -> Unit,
    onViewDisputes: () -> Unit,
    onViewPromos: () -> Unit,
    onViewReviews: () -> Unit,
    onViewLivreurs: () -> Unit,
    onZonesClick: () -> Unit,
    onPickupClick: () -> Unit,
    onPaymentMethodsClick: () -> Unit,
    onAccountingClick: () -> Unit,
    onOrderClick: (String) -> Unit,
) {
    // The scroll state is saveable, so the scroll position survives configuration changes.
    val scrollState = rememberScrollState()
    // Padding is applied after verticalScroll, so the 16dp inset sits inside the scrollable area
    // and scrolls with the content. spacedBy adds 16dp only between children that are actually
    // rendered, so skipped sections leave no gap.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Shop status card with vacation toggle
        state.shop?.let { shop ->
            ShopStatusCard(
                shop = shop,
                vacationToggling = state.vacationToggling,
                onVacationToggle = { enabled, until -> viewModel.toggleVacation(enabled, until) },
                onClick = onEditShop,
                onViewShop = { onViewShop(state.shop.slug) },
            )
        }

        // Alerts
        AlertsSection(
            stats = state.stats,
            deliveryHub = state.deliveryHub,
            escrowSummary = state.escrowSummary,
            onViewOrders = onViewOrders,
            onViewLowStock = onViewOrders,
            onViewDisputes = onViewDisputes,
        )

        // Stats grid
        if (state.stats != null) {
            StatsGrid(stats = state.stats)
        }

        // Delivery hub summary
        val hubSummary = state.deliveryHub?.summary
        // Holding the chained nullable value in a local val lets the compiler smart-cast it to
        // non-null.
        if (hubSummary != null) {
            DeliveryHubSection(summary = hubSummary)
        }

        // Payment methods summary
        if (state.paymentMethods.isNotEmpty()) {
            PaymentMethodsSummary(
                methods = state.paymentMethods,
                onClick = onPaymentMethodsClick,
            )
        }

        // Quick actions
        QuickActionsRow(
            onManageProducts = onManageProducts,
            onViewOrders = onViewOrders,
            onViewReviews = onViewReviews,
            onViewDisputes = onViewDisputes,
            onViewPromos = onViewPromos,
            onZonesClick = onZonesClick,
            onViewLivreurs = onViewLivreurs,
            onPickupClick = onPickupClick,
            onAccountingClick = onAccountingClick,
        )

        // Recent orders
        if (state.recentOrders.isNotEmpty()) {
            RecentOrdersSection(
                orders = state.recentOrders,
                onOrderClick = onOrderClick,
                onViewAll = onViewOrders,
            )
        }

        // Recent reviews
        if (state.recentReviews.isNotEmpty()) {
            RecentReviewsSection(reviews = state.recentReviews)
        }

        // Escrow summary
        if (state.escrowSummary != null) {
            // Tapping the escrow card opens accounting, the same destination as the accounting
            // quick action.
            EscrowSummaryCard(
                summary = state.escrowSummary,
                onClick = onAccountingClick,
            )
        }

        // With spacedBy, this adds 16dp + 8dp = 24dp after the last section, on top of the 16dp
        // bottom padding.
        Spacer(Modifier.height(8.dp))
    }
}
