/*
 * Renders a row of four sort chips as a grid item, each tied to a fixed sort value: newest,
 * price_asc, price_desc and popular. The current sort is read from the Content state's
 * currentFilters and given to every chip alongside that chip's own value. Tapping a chip calls
 * onApplyFilters with a copy of currentFilters in which only sort is replaced, so all other filter
 * fields stay as they were.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.shared.model.CatalogFilterParams

internal class SortChipsItem(
    val state: VendorCatalogBrowseViewModel.UiState,
    val onApplyFilters: (CatalogFilterParams) -> Unit,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
    ) {
        // The cast requires state to be UiState.Content, and any other state throws
        // ClassCastException here. After the cast, state is smart-cast, which lets the click
        // lambdas below read state.currentFilters without casting again.
        val sort = (state as VendorCatalogBrowseViewModel.UiState.Content).currentFilters.sort
        // Chips are spaced 8 dp apart and top-aligned, so chips of different heights line up along
        // their top edges.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Sort chips
            SortChip(
                label = stringResource(R.string.vendor_catalog_sort_newest),
                value = "newest",
                currentSort = sort,
                onClick = {
                    onApplyFilters(
                        state.currentFilters.copy(
                            sort = "newest",
                        ),
                    )
                },
            )
            // Example: with sort currently "newest", tapping this chip sends currentFilters with
            // sort changed to "price_asc" and every other field unchanged.
            SortChip(
                label = stringResource(R.string.vendor_catalog_sort_price_asc),
                value = "price_asc",
                currentSort = sort,
                onClick = {
                    onApplyFilters(
                        state.currentFilters.copy(
                            sort = "price_asc",
                        ),
                    )
                },
            )
            SortChip(
                label = stringResource(R.string.vendor_catalog_sort_price_desc),
                value = "price_desc",
                currentSort = sort,
                onClick = {
                    onApplyFilters(
                        state.currentFilters.copy(
                            sort = "price_desc",
                        ),
                    )
                },
            )
            // The order of the SortChip calls sets their start-to-end order on screen. A new sort
            // option needs another SortChip with its own string resource and its own sort value.
            SortChip(
                label = stringResource(R.string.vendor_catalog_sort_popular),
                value = "popular",
                currentSort = sort,
                onClick = {
                    onApplyFilters(
                        state.currentFilters.copy(
                            sort = "popular",
                        ),
                    )
                },
            )
        }
    }
}
