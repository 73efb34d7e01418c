/*
 * Shows the ledger's total transaction count as a small muted subtitle line inside a lazy list
 * item, taking the number from the content state's pagination.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.m404.app.R

/** Ledger count subtitle. */
class LedgerCountLabel(val state: AdminLedgerViewModel.UiState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The cast throws ClassCastException for any state other than Content, so build this label
        // only while the ledger has content.
        val content = state as AdminLedgerViewModel.UiState.Content
        val total = content.pagination.total
        Text(
            text = stringResource(R.string.admin_ledger_count, total),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
