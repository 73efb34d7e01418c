/*
 * Shows the report at the given index inside an animated list item, and passes the card's hide,
 * unhide and resolve callbacks through to the view model.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.AdminReviewReportDto

@Composable
internal fun ReportItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<AdminReviewReportDto>,
    state: AdminReviewReportsViewModel.UiState,
    viewModel: AdminReviewReportsViewModel
) {
    // An index outside items throws.
    val item = items[index]
    AnimatedListItem(scope, index) {
        // The cast requires Content state, and all cards read the same isActioning flag.
        ReportCard(
            report = item,
            isActioning = (state as AdminReviewReportsViewModel.UiState.Content).isActioning,
            onHide = { reviewId, reason -> viewModel.hideReview(reviewId, reason) },
            onUnhide = { reviewId -> viewModel.unhideReview(reviewId) },
            onResolve = { reportId, status -> viewModel.resolveReport(reportId, status) },
        )
    }
}
