/*
 * Turns a vendor shop UI state into one screen body, as a function object meant to be passed to an
 * animated content transition. Loading shows a skeleton, and Error shows an error view whose retry
 * calls the view model's load. Content with no shop shows an empty state with a create-shop
 * action; otherwise the shop details sit inside a pull-to-refresh container. Every branch applies
 * the same outer padding.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonDetailScreen

// Renders the vendor shop screen body for the current UI state.
internal class VendorShopAnimatedContent(
    private val padding: PaddingValues,
    private val onCreateShop: () -> Unit,
    private val viewModel: VendorShopViewModel,
    private val onEditShop: () -> Unit,
    private val onViewShop: (String) -> Unit,
) : @Composable (AnimatedContentScope, VendorShopViewModel.UiState) -> Unit {
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        state: VendorShopViewModel.UiState,
    ) {
        // Binding the state to s lets each branch read its own fields through the smart cast.
        when (val s = state) {
            is VendorShopViewModel.UiState.Loading ->
                SkeletonDetailScreen(Modifier.fillMaxSize().padding(padding))

            is VendorShopViewModel.UiState.Error ->
                Box(Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                    // Retry calls load, while pull-to-refresh below calls refresh instead.
                    ApiErrorView(message = s.message, onRetry = { viewModel.load() })
                }

            is VendorShopViewModel.UiState.Content -> {
                // The empty state wins if either check fails, so a state with hasShop true but
                // shop null still shows the create-shop prompt.
                if (!s.hasShop || s.shop == null) {
                    EmptyStateView(
                        icon = Icons.Filled.Storefront,
                        title = stringResource(R.string.vendor_dashboard_no_shop),
                        subtitle = stringResource(R.string.vendor_shop_no_shop_subtitle),
                        actionLabel = stringResource(R.string.vendor_dashboard_create_shop),
                        onAction = onCreateShop,
                        modifier = Modifier.fillMaxSize().padding(padding),
                    )
                } else {
                    // The refresh indicator follows s.isRefreshing from the state, so the details
                    // stay on screen while a refresh runs.
                    PullToRefreshBox(
                        isRefreshing = s.isRefreshing,
                        onRefresh = { viewModel.refresh() },
                        modifier = Modifier.fillMaxSize().padding(padding),
                    ) {
                        // Gets the whole Content state and the view model, not just the shop.
                        VendorShopDetails(
                            state = s,
                            onEditShop = onEditShop,
                            onViewShop = onViewShop,
                            viewModel = viewModel,
                        )
                    }
                }
            }
        }
    }
}
