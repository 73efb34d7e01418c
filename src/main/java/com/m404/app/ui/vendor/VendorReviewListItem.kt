/*
 * Draws one rating filter chip in a lazy list, marked selected when its rating equals the active
 * rating filter; a tap sends that rating to the view model.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class VendorReviewListItem(
    private val items: List<Int>,
    private val state: VendorReviewListViewModel.UiState.Content,
    private val viewModel: VendorReviewListViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this lookup throws.
        val rating = items[index]
        // Remember keeps the same click lambda across recompositions until viewModel or rating
        // changes.
        FilterChip(
            selected = (state.selectedRating != null && state.selectedRating == rating),
            onClick = remember(viewModel, rating) { { viewModel.filterByRating(rating) } },
            label = { Text(rating.toString()) },
        )
    }
}
