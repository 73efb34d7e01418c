/*
 * Chooses the vendor pickup screen's body from the view model's current UI state and wires user
 * actions back to that view model. The error view's retry calls load(), while pull-to-refresh
 * calls refresh(). The three constructor values are held for the lifetime of this object, and each
 * pickup card receives all three, so the cards start scans and confirmations themselves. A pending
 * confirmation takes priority over the list.
 */
package com.m404.app.ui.vendor

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

/**
 * Renders one [VendorPickupViewModel.UiState] inside the screen's `AnimatedContent`:
 * a skeleton while loading, an error view with retry, a progress overlay while a
 * pickup is being confirmed, or the pull-to-refresh list of pending pickups.
 */
internal class VendorPickupStateContent(
    private val viewModel: VendorPickupViewModel,
    private val context: Context,
    private val scannerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    /**
     * Because of its AnimatedContentScope receiver, this can only be called inside an
     * AnimatedContent content block, with the state that block was given.
     */
    @Composable
    fun AnimatedContentScope.Content(s: VendorPickupViewModel.UiState) {
        // Every branch fills the whole content area, so switching states swaps the entire screen
        // body.
        when (s) {
            is VendorPickupViewModel.UiState.Loading -> SkeletonListScreen(Modifier, false, false)

            is VendorPickupViewModel.UiState.Error -> ApiErrorView(
                message = s.message,
                onRetry = { viewModel.load() },
            )

            is VendorPickupViewModel.UiState.Content -> {
                // This flag is checked before the list. While it is true, the list and its refresh
                // box leave composition, so the list's default-remembered scroll position is lost.
                if (s.isConfirming) {
                    // Progress overlay while a scanned pickup is being confirmed.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // This is a fixed literal color rather than a theme color, so it does
                            // not follow dark or light mode.
                            CircularProgressIndicator(color = Color(0xFFF59E0B))
                            Spacer(Modifier.height(12.dp))
                            Text(
                                text = stringResource(R.string.vendor_pickup_confirming),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp,
                            )
                        }
                    }
                } else {
                    // The refresh indicator follows s.isRefreshing from the state. onRefresh only
                    // asks the view model to refresh, so the spinner stays until a new Content
                    // state arrives with the flag cleared.
                    PullToRefreshBox(
                        isRefreshing = s.isRefreshing,
                        onRefresh = { viewModel.refresh() },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The empty state stays inside the refresh box, so the refresh indicator
                        // is still hosted when there are no pickups.
                        if (s.pickups.isEmpty()) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                EmptyStateView(
                                    icon = Icons.Filled.ShoppingBag,
                                    title = stringResource(R.string.vendor_pickup_empty_title),
                                    subtitle = stringResource(R.string.vendor_pickup_empty_subtitle),
                                )
                            }
                        } else {
                            // The padding of 16dp surrounds the whole list, and 12dp separates
                            // neighbouring cards.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Each item is keyed by pickup id, so a card keeps its identity
                                // when a refresh reorders the list. Lazy lists reject duplicate
                                // keys, so two pickups with the same id in one list fail here.
                                itemsIndexed(s.pickups, key = { _, p -> p.id }) { _, p ->
                                    VendorPickupCard(
                                        pickup = p,
                                        context = context,
                                        scannerLauncher = scannerLauncher,
                                        viewModel = viewModel,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
