/*
 * Chooses what the vendor promo list screen shows from the view model's UiState: a skeleton while
 * loading, an error view whose retry calls load(), an empty state, or the promo list. The empty
 * state changes with whether a filter is selected, and the view-model calls made directly here are
 * load() and filterByActive(null).
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Discount
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

@Composable
internal fun AnimatedContentScope.VendorPromoListBody(
    s: VendorPromoListViewModel.UiState,
    viewModel: VendorPromoListViewModel,
    onEditPromo: (String) -> Unit,
) {
    when (s) {
        is VendorPromoListViewModel.UiState.Loading -> {
            // A skeleton placeholder stands in for the list until data arrives.
            SkeletonListScreen(Modifier, false, false)
        }

        is VendorPromoListViewModel.UiState.Error ->
            ApiErrorView(
                message = s.message,
                onRetry = { viewModel.load() },
            )

        is VendorPromoListViewModel.UiState.Empty -> {
            // Centres the empty-state view in the full available area.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // With a filter set, empty means nothing matches it, so it shows the filtered
                // title, no subtitle and a view-all action that clears the filter. With no filter,
                // it means there are no promos at all, so no action is offered.
                EmptyStateView(
                    icon = Icons.Filled.Discount,
                    title =
                        if (s.selectedFilter != null) {
                            stringResource(R.string.vendor_promos_empty_filtered)
                        } else {
                            stringResource(R.string.vendor_promos_empty)
                        },
                    subtitle =
                        if (s.selectedFilter != null) {
                            null
                        } else {
                            stringResource(R.string.vendor_promos_empty_subtitle)
                        },
                    actionLabel =
                        if (s.selectedFilter != null) stringResource(R.string.vendor_promos_view_all) else null,
                    onAction =
                        if (s.selectedFilter != null) {
                            { viewModel.filterByActive(null) }
                        } else {
                            null
                        },
                )
            }
        }

        is VendorPromoListViewModel.UiState.Content -> {
            // Passes the whole Content state with the view model and the edit callback, filling
            // the available area.
            PromoListContent(
                state = s,
                viewModel = viewModel,
                onEditPromo = onEditPromo,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
