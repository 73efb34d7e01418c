package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda

import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.VendorReviewDto

import kotlin.jvm.internal.Lambda

class AnimatedReviewItem(private val items: List<*>, private val state: VendorReviewListViewModel.UiState.Content, private val viewModel: VendorReviewListViewModel) : Lambda<Unit>(4), @Composable (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Throws if the index is outside the items list captured at construction.
        val item = items.get(index)
        // Unchecked cast: every element must be a VendorReviewDto, or this throws
        // ClassCastException.
        val review = item as VendorReviewDto
        scope.AnimatedListItem(
            index = index,
            content = rememberComposableLambda(1452113584, true, ReviewCardItem(review, state, viewModel))
        )
    }
}
