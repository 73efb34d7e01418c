/*
 * Renders the vendor dashboard for each UI state from VendorDashboardViewModel: a skeleton while
 * loading, an error view with retry, a create-shop invitation when the vendor has no shop, and
 * otherwise a pull-to-refresh scrolling column of shop, alert, stats, delivery, payment, action,
 * order, review and escrow sections. VendorDashboardContent receives every navigation callback
 * once at construction, so each call needs only the scope and the current state, and it forwards
 * those callbacks to VendorDashboardLoadedContent. User actions go either back to the view model
 * (retry, refresh, vacation toggle) or out through the callbacks.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

/**
 * Holds the view model and navigation callbacks while the state is supplied per call, so one
 * instance can be reused as the state changes; onViewShop receives the shop slug.
 */
internal class VendorDashboardContent(
    private val viewModel: VendorDashboardViewModel,
    private val onCreateShop: () -> Unit,
    private val onEditShop: () -> Unit,
    private val onViewShop: (String) -> Unit,
    private val onViewOrders: () -> Unit,
    private val onViewDisputes: () -> Unit,
    private val onPaymentMethodsClick: () -> Unit,
    private val onManageProducts: () -> Unit,
    private val onViewReviews: () -> Unit,
    private val onViewPromos: () -> Unit,
    private val onZonesClick: () -> Unit,
    private val onViewLivreurs: () -> Unit,
    private val onPickupClick: () -> Unit,
    private val onAccountingClick: () -> Unit,
    private val onOrderClick: (String) -> Unit,
) {
    /**
     * Declared as an operator invoke so an instance is called like a composable function, as
     * content(scope, state).
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        s: VendorDashboardViewModel.UiState,
    ) {
        // Covers the three shown states; the retry lambda is remembered with the view model as
        // key, so recomposition reuses the same instance until a different view model is passed,
        // and retry calls load() rather than refresh().
        when (s) {
            is VendorDashboardViewModel.UiState.Loading -> SkeletonDetailScreen()

            is VendorDashboardViewModel.UiState.Error ->
                ApiErrorView(
                    message = s.message,
                    onRetry = remember(viewModel) { { viewModel.load() } },
                )

            is VendorDashboardViewModel.UiState.Content -> {
                // The branch follows hasShop, not whether shop is null; the loaded column
                // separately skips the status card when shop is null.
                if (!s.hasShop) {
                    // No shop yet: show a centered card inviting the vendor to create one
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 32dp padding sits outside the card, so the card spans the width
                        // minus 64dp; the 0.5dp border uses onSurface at 8% alpha for a faint
                        // outline.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(32.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            border = BorderStroke(
                                0.5.dp,
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
                            ),
                        ) { VendorDashboardNoShopContent(onCreateShop = onCreateShop) }
                    }
                } else {
                    // Pull-to-refresh is offered only once a shop exists; the indicator follows
                    // s.isRefreshing, so it stays visible until the view model emits a Content
                    // state with the flag cleared.
                    PullToRefreshBox(
                        isRefreshing = s.isRefreshing,
                        onRefresh = { viewModel.refresh() },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Named arguments let the callbacks appear in a different order from the
                        // parameter list; each is forwarded unchanged.
                        VendorDashboardLoadedContent(
                            state = s,
                            viewModel = viewModel,
                            onEditShop = onEditShop,
                            onViewShop = onViewShop,
                            onViewOrders = onViewOrders,
                            onViewDisputes = onViewDisputes,
                            onPaymentMethodsClick = onPaymentMethodsClick,
                            onManageProducts = onManageProducts,
                            onViewReviews = onViewReviews,
                            onViewPromos = onViewPromos,
                            onZonesClick = onZonesClick,
                            onViewLivreurs = onViewLivreurs,
                            onPickupClick = onPickupClick,
                            onAccountingClick = onAccountingClick,
                            onOrderClick = onOrderClick,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stacks the sections in a fixed order, each shown only when its data is present, except alerts
 * and quick actions, which always render. Several callbacks are wired to more than one entry:
 * onViewOrders to alerts, quick actions and the recent orders view-all, onManageProducts to low
 * stock alerts and quick actions, and onAccountingClick to quick actions and the escrow card.
 */
@Composable
private fun VendorDashboardLoadedContent(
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
    // Remembered so the scroll position survives recompositions caused by a refresh or a vacation
    // toggle.
    val scrollState = rememberScrollState()
    // verticalScroll precedes padding, so the 16dp padding scrolls with the content; spacedBy
    // inserts 16dp only between children actually emitted, so skipped sections leave no gap.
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
            onViewLowStock = onManageProducts,
            onViewDisputes = onViewDisputes,
        )

        // Stats grid
        if (state.stats != null) {
            // stats is also passed to AlertsSection even when null, but the grid is drawn only
            // when stats is present.
            StatsGrid(stats = state.stats)
        }

        // Delivery hub summary
        val hubSummary = state.deliveryHub?.summary
        // Reading summary into a local val lets the compiler smart-cast it to non-null; the
        // section is skipped when either deliveryHub or its summary is null.
        if (hubSummary != null) {
            DeliveryHubSection(summary = hubSummary)
        }

        // Payment methods summary
        if (state.paymentMethods.isNotEmpty()) {
            // Shown only when at least one payment method exists; tapping it calls
            // onPaymentMethodsClick.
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
            // The view-all action reuses onViewOrders, while onOrderClick receives the String that
            // RecentOrdersSection passes for a single order.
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
            // escrowSummary also feeds AlertsSection above; this card opens accounting through the
            // same callback as the quick action.
            EscrowSummaryCard(
                summary = state.escrowSummary,
                onClick = onAccountingClick,
            )
        }

        // Gives bottom room: with the 16dp spacing before it and the 16dp column padding, the last
        // section ends 40dp above the end of the scroll.
        Spacer(Modifier.height(8.dp))
    }
}
