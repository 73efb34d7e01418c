package com.m404.app.ui.admin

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

class LoadMoreItem(val state: AdminLedgerViewModel.UiState, val model: AdminLedgerViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Same cast rule as the count label: only valid when the state is Content, otherwise it
        // throws.
        val content = state as AdminLedgerViewModel.UiState.Content
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // While a page is loading, the spinner replaces the button, so loadMore cannot be
            // triggered again until loading ends.
            if (content.isLoadingMore) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                        .padding(8.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                TextButton(onClick = { model.loadMore() }) {}
            }
        }
    }
}
