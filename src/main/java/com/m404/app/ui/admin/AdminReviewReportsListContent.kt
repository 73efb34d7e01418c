/*
 * Builds the scrolling report list: a header item, one row per report, and a trailing pagination
 * item only while more pages remain.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.AdminReviewReportsListContent(
    s: AdminReviewReportsViewModel.UiState,
    viewModel: AdminReviewReportsViewModel,
) {
    LazyColumn(
        modifier            = Modifier.fillMaxSize(),
        contentPadding      = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            AdminReviewReportsHeader(s)
        }

        // The cast throws unless s is Content; the only shown caller passes it from the Content
        // branch.
        val c = s as AdminReviewReportsViewModel.UiState.Content
        // Report ids are the item keys, so they must be unique within the list, because LazyColumn
        // rejects duplicate keys.
        itemsIndexed(c.reports, key = { _, r -> r.id }) { index, report ->
            AdminReviewReportItem(
                s           = s,
                viewModel   = viewModel,
                index       = index,
                report      = report,
            )
        }

        // For example, on page 2 of 5 the pagination item appears, but on page 5 of 5, or if
        // currentPage exceeds lastPage, it does not.
        if (c.pagination.currentPage < c.pagination.lastPage) {
            item {
                AdminReviewReportsPagination(s, viewModel)
            }
        }
    }
}
