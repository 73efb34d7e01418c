/*
 * Builds the ReviewCard for one review from the shared list state. The reply fields in Content
 * apply to a single review at a time, so each is passed on only when replyingToId matches this
 * review's id. The callbacks are remembered wrappers around the view model.
 */
package com.m404.app.ui.vendor

import androidx.compose.runtime.Composable

import com.m404.shared.model.VendorReviewDto

class ReviewCardItem(private val review: VendorReviewDto, private val state: VendorReviewListViewModel.UiState.Content, private val viewModel: VendorReviewListViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Example: with replyingToId = 7, the card for review 7 gets the typed text, submitting
        // flag and error, while every other card gets "", false and null.
        val isReplying = state.replyingToId == review.id
        val replyText = if (state.replyingToId == review.id) state.replyText else ""
        val isSubmittingReply = state.isSubmittingReply && state.replyingToId == review.id
        val replyError = if (state.replyingToId == review.id) state.replyError else null
        // Keyed on review as well, since this action captures it; the other callbacks capture only
        // viewModel.
        val reviewAction = androidx.compose.runtime.remember(viewModel, review) {
            com.m404.app.ui.vendor.ReviewAction(viewModel, review)
        }
        val reviewSecondaryAction = androidx.compose.runtime.remember(viewModel) {
            com.m404.app.ui.vendor.ReviewSecondaryAction(viewModel)
        }
        val replyTextUpdater = androidx.compose.runtime.remember(viewModel) {
            com.m404.app.ui.vendor.ReplyTextUpdater(viewModel)
        }
        val replySubmitter = androidx.compose.runtime.remember(viewModel) {
            com.m404.app.ui.vendor.ReplySubmitter(viewModel)
        }
        ReviewCard(
            review = review,
            isReplying = isReplying,
            replyText = replyText,
            isSubmittingReply = isSubmittingReply,
            replyError = replyError,
            onAction = reviewAction,
            onSecondaryAction = reviewSecondaryAction,
            onReplyTextChange = replyTextUpdater,
            onSubmitReply = replySubmitter
        )
    }
}
