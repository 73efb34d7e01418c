/*
 * Picks what the screen shows for each view-model state. Loading shows a skeleton. Error shows an
 * error view whose retry calls load. Content shows the payment methods, and refresh calls refresh.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

internal class VendorPaymentMethodsStateContent(
    private val viewModel: VendorPaymentMethodsViewModel,
    private val onNavigate: (String) -> Unit,
) {
    /**
     * This runs as an extension inside an AnimatedContentScope. The lambdas are remembered with
     * viewModel as the key, so the same instance is kept across recompositions until the view
     * model changes.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(state: VendorPaymentMethodsViewModel.UiState): Unit = when (state) {
            is VendorPaymentMethodsViewModel.UiState.Loading -> SkeletonDetailScreen()
            is VendorPaymentMethodsViewModel.UiState.Error -> ApiErrorView(
                message = state.message,
                onRetry = remember(viewModel) { { viewModel.load() } },
            )
            is VendorPaymentMethodsViewModel.UiState.Content -> PaymentMethodsContent(
                data = state.data,
                isRefreshing = state.isRefreshing,
                onRefresh = remember(viewModel) { { viewModel.refresh() } },
                onNavigate = onNavigate,
            )
        }
}
