/*
 * Shows the total number of logs as small, muted text inside a lazy-list item, with the text
 * formatted through a string resource.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.m404.app.R

internal class AdminLogsTotalCountText(private val state: AdminLogsViewModel.UiState) :
    @Composable (LazyItemScope) -> Unit {
    @androidx.compose.runtime.Composable
    public override fun invoke(scope: LazyItemScope) {
        // The cast requires Content state. The total becomes the format argument of
        // admin_logs_total_count.
        val total = (state as AdminLogsViewModel.UiState.Content).total
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.admin_logs_total_count, total),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}
