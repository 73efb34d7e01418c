/*
 * Lets one footer serve both the ledger and orders lists: each secondary constructor pulls the
 * loading flag and loadMore callback out of its own view model's content state. Both values are
 * fixed at construction, so a changed loading state only shows once a new instance is built.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/** The footer item of a paged admin list (the ledger's, the orders'): a spinner while a page loads, else a load-more button. */
class LoadMoreItem(private val isLoadingMore: Boolean, private val loadMore: () -> Unit) {
    /**
     * The cast throws ClassCastException unless the state is Content, so create the footer only
     * while the list has content.
     */
    constructor(state: AdminLedgerViewModel.UiState, model: AdminLedgerViewModel) :
        this((state as AdminLedgerViewModel.UiState.Content).isLoadingMore, model::loadMore)

    /**
     * Internal, so only code in the same module can use it, and the same Content cast rule applies
     * to the orders state.
     */
    internal constructor(state: AdminOrdersViewModel.UiState, viewModel: AdminOrdersViewModel) :
        this((state as AdminOrdersViewModel.UiState.Content).isLoadingMore, viewModel::loadMore)

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (isLoadingMore) {
                // Padding applied after size sits inside the 24dp box, so the indicator draws in
                // the remaining 8dp square (24 − 2 × 8).
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                        .padding(8.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // Keyed on the callback so the button keeps one callback across recompositions.
                val onClick = remember(loadMore) { { loadMore() } }
                TextButton(
                    onClick = onClick,
                    content = { Text(stringResource(R.string.load_more)) },
                )
            }
        }
    }

    /**
     * Lets a caller write Content() inside an item block, passing its receiver scope on to invoke.
     */
    @Composable
    fun LazyItemScope.Content() = invoke(this)
}
