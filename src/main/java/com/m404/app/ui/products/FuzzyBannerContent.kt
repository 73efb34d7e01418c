/*
 * Supplies one lazy grid item that shows a fuzzy-match banner for the query in the captured search
 * state.
 */
package com.m404.app.ui.products

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class FuzzyBannerContent(
    private val currentState: SearchViewModel.UiState
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(p0: LazyGridItemScope) {
        // The cast throws unless the state given at construction is Content.
        FuzzyMatchBanner(query = (currentState as SearchViewModel.UiState.Content).query)
    }
}
