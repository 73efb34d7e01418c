/*
 * Draws the footer row of the review list. It is a full-width padded box centred on either a
 * progress spinner or a button that asks the view model for the next page. Which one shows depends
 * only on the isLoadingMore flag of the Content state the row was built with.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LoadMoreItem(private val state: VendorReviewListViewModel.UiState.Content, private val viewModel: VendorReviewListViewModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // While a page is loading, the button is not shown, so a second loadMore call cannot
            // be started from this row.
            if (state.isLoadingMore) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp)
                )
            } else {
                // The click lambda is remembered per viewModel, so recompositions reuse the same
                // instance until the view model changes.
                TextButton(
                    onClick = androidx.compose.runtime.remember(viewModel) {
                        { viewModel.loadMore() }
                    }
                ) {
                    EditableText(
                        value = com.m404.shared.i18n.LocalStrings.current.vendor_reviews.vendor_review_list.vendor_reviews_load_more,
                        stringKey = "vendor_reviews_load_more"
                    )
                }
            }
        }
    }
}
