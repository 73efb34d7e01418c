/*
 * Shows the footer of the promo list. While the captured Content state says more items are
 * loading, it shows a small spinner. Otherwise it shows a Load More button that calls the view
 * model's loadMore.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PromoLoadMoreItem(
    private val state: VendorPromoListViewModel.UiState.Content,
    private val viewModel: VendorPromoListViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The flag comes from the state given at construction, so the button returns only once
            // a state with isLoadingMore false is passed in.
            if (state.isLoadingMore) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                TextButton(onClick = { viewModel.loadMore() }) {
                    Text("Load More")
                }
            }
        }
    }
}
