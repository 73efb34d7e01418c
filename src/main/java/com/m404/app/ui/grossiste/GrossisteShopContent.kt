/*
 * Renders the body of the wholesaler shop screen from a VendorShopViewModel state: a skeleton
 * while loading, an error view with retry, the shop under pull-to-refresh, or an empty state that
 * offers to create a shop. The class is itself a composable function of an animation scope and a
 * state, so an instance can be passed wherever such a lambda is expected. Navigation callbacks are
 * held as fields and handed down, while retry and refresh go back to the view model.
 */
package com.m404.app.ui.grossiste

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonDetailScreen
import com.m404.app.ui.vendor.VendorShopViewModel

internal class GrossisteShopContent(
    private val viewModel: VendorShopViewModel,
    private val onCreateShop: () -> Unit,
    private val onEditShop: () -> Unit,
    private val onViewShop: (slug: String) -> Unit,
) : @Composable (AnimatedContentScope, VendorShopViewModel.UiState) -> Unit {

    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, uiState: VendorShopViewModel.UiState) {
        when (uiState) {
            is VendorShopViewModel.UiState.Loading -> {
                SkeletonDetailScreen()
            }

            is VendorShopViewModel.UiState.Error -> {
                // Retry calls load(), whereas pulling on loaded content calls refresh(); the
                // refresh indicator follows uiState.isRefreshing, not local state.
                ApiErrorView(
                    message = uiState.message,
                    onRetry = { viewModel.load() },
                )
            }

            is VendorShopViewModel.UiState.Content -> {
                // Both checks must pass: hasShop true with a null shop falls to the empty state,
                // as does a non-null shop with hasShop false.
                if (uiState.hasShop && uiState.shop != null) {
                    // Shop exists — show with pull-to-refresh
                    PullToRefreshBox(
                        isRefreshing = uiState.isRefreshing,
                        onRefresh = { viewModel.refresh() },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Receives the full Content state and the view model rather than just the
                        // shop, plus the edit and view callbacks.
                        GrossisteShopLoaded(
                            uiState = uiState,
                            onEditShop = onEditShop,
                            onViewShop = onViewShop,
                            viewModel = viewModel,
                        )
                    }
                } else {
                    // No shop — show empty state with create CTA, centered
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The action only invokes onCreateShop, so creating the shop is left to
                        // the caller.
                        EmptyStateView(
                            icon = Icons.Filled.Storefront,
                            title = stringResource(R.string.grossiste_no_shop),
                            description = stringResource(
                                R.string.grossiste_create_shop_subtitle
                            ),
                            actionLabel = stringResource(R.string.grossiste_create_shop),
                            onAction = onCreateShop,
                        )
                    }
                }
            }
        }
    }
}
