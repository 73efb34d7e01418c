/*
 * Renders one row of the review list by taking the element at the given index and passing its
 * ReviewCardItem to AnimatedListItem with that index.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.VendorReviewDto


class AnimatedReviewItem(private val items: List<*>, private val state: VendorReviewListViewModel.UiState.Content, private val viewModel: VendorReviewListViewModel) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index)
        // Throws ClassCastException if the list holds any element that is not a VendorReviewDto.
        val review = item as VendorReviewDto
        scope.AnimatedListItem(
            index = index,
            content = { ReviewCardItem(review, state, viewModel)() }
        )
    }
}
