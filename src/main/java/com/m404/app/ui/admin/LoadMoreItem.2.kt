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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

internal class LoadMoreItem(
    private val state: AdminOrdersViewModel.UiState,
    private val viewModel: AdminOrdersViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Throws ClassCastException for any state but Content, so this item must only appear once
        // content is loaded.
        val content = state as AdminOrdersViewModel.UiState.Content
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // While a page is loading the spinner replaces the button, so another load cannot be
            // started from here.
            if (content.isLoadingMore) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                        .padding(8.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // Keyed on the view model so the button keeps one callback across recompositions.
                val onClick = remember(viewModel) { { viewModel.loadMore() } }
                TextButton(
                    onClick = onClick,
                    content = { Text(stringResource(R.string.load_more)) },
                )
            }
        }
    }
}
