/*
 * Draws the footer of the logs list as a full-width, vertically padded box. It centres either a
 * small progress spinner or a button that asks the view model for the next page. The isLoadingMore
 * flag of the state captured at construction decides which one shows.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The state passed here must be Content, because the footer casts it without checking.
 */
internal class AdminLogsLoadMoreFooter(private val state: AdminLogsViewModel.UiState,
    private val vm: AdminLogsViewModel) : @Composable (LazyItemScope) -> Unit {
    @androidx.compose.runtime.Composable
    public override fun invoke(scope: LazyItemScope) {
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth()
  .padding(vertical = 8.dp),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            // Spinner while the next page loads, otherwise a button to request it
            if ((state as AdminLogsViewModel.UiState.Content).isLoadingMore) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = androidx.compose.ui.Modifier.size(24.dp)
                )
            } else {
                androidx.compose.material3.OutlinedButton(
                    onClick = { vm.loadMore() },
                    content = { Text("Load more") }
                )
            }
        }
    }
}
