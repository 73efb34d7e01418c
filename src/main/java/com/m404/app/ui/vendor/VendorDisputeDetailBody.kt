/*
 * Chooses what the vendor dispute detail body shows from the view model's state: a loading
 * skeleton, an error view, or the dispute content wired to the view model's message actions. Each
 * branch applies the enclosing padding.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

@Composable
fun AnimatedContentScope.VendorDisputeDetailBody(
    padding: PaddingValues,
    disputeId: String,
    viewModel: VendorDisputeDetailViewModel,
    state: VendorDisputeDetailViewModel.UiState,
) {
    when (state) {
        is VendorDisputeDetailViewModel.UiState.Loading -> {
            SkeletonDetailScreen(modifier = Modifier.fillMaxSize().padding(padding))
        }
        is VendorDisputeDetailViewModel.UiState.Error -> {
            Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                // Retry reloads the same disputeId; the Box is not filled, so the error view sits
                // at the top start.
                ApiErrorView(message = state.message, onRetry = { viewModel.load(disputeId) })
            }
        }
        is VendorDisputeDetailViewModel.UiState.Content -> {
            // Only this branch adds imePadding, so the message field stays clear of the on-screen
            // keyboard; sending reuses disputeId so it targets the shown dispute.
            DisputeDetailContent(
                state = state,
                disputeId = disputeId,
                onMessageTextChange = viewModel::updateMessageText,
                onSendMessage = { viewModel.sendMessage(disputeId) },
                modifier = Modifier.fillMaxSize().padding(padding).imePadding(),
            )
        }
    }
}
