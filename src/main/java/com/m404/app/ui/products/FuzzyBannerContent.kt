package com.m404.app.ui.products

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Grid item showing the fuzzy-match banner for the query held in currentState.
 */
internal class FuzzyBannerContent(
    private val currentState: SearchViewModel.UiState
) : Function3<LazyGridItemScope, Composer, Int, Unit> {
    override fun invoke(p0: LazyGridItemScope, composer: Composer, unused: Int) {
        val unsafe = unused and 0x11

        if (unsafe == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(129320241, unused, -1, "com.m404.app.ui.products.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:244)")
        }

        // currentState must be UiState.Content. Any other state throws ClassCastException here.
        FuzzyMatchBanner(
            query = (currentState as SearchViewModel.UiState.Content).query,
            composer = composer,
            changed = 0
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
