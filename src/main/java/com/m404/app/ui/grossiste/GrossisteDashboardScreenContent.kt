/*
 * Renders the wholesaler dashboard from a VendorDashboardViewModel UiState, showing a skeleton
 * while loading, an error view with retry, or content. The class holds the view model and the
 * navigation callbacks given at construction, and is called like a function with each new state.
 * Content splits on whether a shop exists: without one it shows a centered create-shop card, and
 * with one it shows the full dashboard inside pull-to-refresh. Retry calls load() and the pull
 * gesture calls refresh(), both on the same view model.
 */
package com.m404.app.ui.grossiste

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen
import com.m404.app.ui.vendor.VendorDashboardViewModel

internal class GrossisteDashboardScreenContent(
    private val viewModel: VendorDashboardViewModel,
    private val onCreateShop: () -> Unit,
    private val onEditShop: () -> Unit,
    private val onViewShop: (String) -> Unit,
    private val onManageProducts: () -> Unit,
    private val onViewOrders: () -> Unit,
    private val onViewEscrows: () -> Unit,
    private val onOrderClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(state: VendorDashboardViewModel.UiState) {
        // Each branch replaces the whole screen, so only one of skeleton, error view or content
        // appears for a given state.
        when (state) {
            is VendorDashboardViewModel.UiState.Loading -> SkeletonDetailScreen()

            is VendorDashboardViewModel.UiState.Error -> {
                ApiErrorView(
                    message = state.message,
                    onRetry = { viewModel.load() },
                )
            }

            is VendorDashboardViewModel.UiState.Content -> {
                // When no shop exists, no refresh gesture is offered, and onCreateShop is the only
                // action.
                if (!state.hasShop) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                            border = BorderStroke(
                                0.5.dp,
                                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
                            ),
                        ) {
                            GrossisteNoShopContent(onCreateShop = onCreateShop)
                        }
                    }
                } else {
                    // The spinner follows state.isRefreshing, so it stays visible until the view
                    // model emits a Content state with isRefreshing set to false.
                    PullToRefreshBox(
                        isRefreshing = state.isRefreshing,
                        onRefresh = { viewModel.refresh() },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The view model is passed as model so the dashboard can call it directly,
                        // and each callback is forwarded unchanged.
                        GrossisteDashboardContent(
                            state = state,
                            model = viewModel,
                            onEditShop = onEditShop,
                            onViewShop = onViewShop,
                            onManageProducts = onManageProducts,
                            onViewOrders = onViewOrders,
                            onViewEscrows = onViewEscrows,
                            onOrderClick = onOrderClick,
                        )
                    }
                }
            }
        }
    }
}
