/*
 * Draws a full-width, centered footer from the view model's Content state, and sends taps on it to
 * loadMore on that same view model.
 */
package com.m404.app.ui.admin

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

// Footer item of the report list: a spinner while the next page loads, otherwise a button to load it.
@Composable
internal fun LazyItemScope.LoadMoreFooter(
    state: AdminReviewReportsViewModel.UiState,
    viewModel: AdminReviewReportsViewModel
) {
    // This cast throws ClassCastException for any other UiState, so callers must show this footer
    // only while the state is Content.
    val c = state as AdminReviewReportsViewModel.UiState.Content
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        if (c.isLoadingMore) {
            // Padding comes after size, so the 8dp on each side is taken from the 24dp box, which
            // leaves an 8dp area for the indicator.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp).padding(8.dp),
                strokeWidth = 2.dp,
            )
        } else {
            TextButton(onClick = { viewModel.loadMore() }) {
                Text("Load more")
            }
        }
    }
}
