/*
 * Draws the Active filter chip from a captured Content state; tapping it asks the view model to
 * filter by "yes".
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
internal class ActiveFilterChip(
    private val state: VendorPromoListViewModel.UiState.Content,
    private val viewModel: VendorPromoListViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        FilterChip(
            selected = state.selectedFilter == "yes",
            onClick = { viewModel.filterByActive("yes") },
            label = {
                Text("Active")
            },
        )
    }
}
