/*
 * Renders the admin dispute detail screen from a UiState: a skeleton while it loads, an error view
 * whose retry reloads the given dispute id, or a pull-to-refresh list of sections. The Content
 * branch reads the messages, the dispute and the escrow events from s.data and passes s, and
 * sometimes the view model, to the section composables. Pulling to refresh calls
 * viewModel.refresh, while retry calls load(disputeId).
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

@Composable
internal fun AdminDisputeDetailContent(
    viewModel: AdminDisputeDetailViewModel,
    disputeId: String,
    scope: AnimatedContentScope,
    s: AdminDisputeDetailViewModel.UiState,
) {
    when (s) {
        is AdminDisputeDetailViewModel.UiState.Loading -> SkeletonDetailScreen()
        is AdminDisputeDetailViewModel.UiState.Error -> ApiErrorView(
            message = s.message,
            onRetry = { viewModel.load(disputeId) },
        )
        is AdminDisputeDetailViewModel.UiState.Content -> {
            // isRefreshing comes from the Content state, so the indicator stays up until the view
            // model emits a state with it set to false; refresh takes no id, unlike retry.
            PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    item { AdminDisputeDetailHeader(s) }

                    item { AdminDisputeDetailInfo(s) }

                    item { AdminDisputeDetailParties(s) }

                    // The title and the message rows are added only together, so an empty message
                    // list shows neither.
                    if (s.data.messages.isNotEmpty()) {
                        item { AdminDisputeDetailMessagesTitle(s) }

                        // Messages are keyed by their id
                        items(s.data.messages, key = { it.id }) { msg ->
                            MessageCard(msg)
                        }
                    }

                    // The reply section appears only when the dispute's canAddMessage flag is set.
                    if (s.data.dispute.canAddMessage) {
                        item { AdminDisputeDetailReply(s, viewModel) }
                    }

                    // Actions are added for every dispute, whatever its status; their key keeps the admin's choice and
                    // notes while the messages above grow.
                    item(key = "actions") { AdminDisputeDetailActions(s, viewModel) }

                    // With no escrow events the escrow title row is left out; the footer below is
                    // added either way.
                    if (s.data.escrowEvents.isNotEmpty()) {
                        item { AdminDisputeDetailEscrowTitle(s) }
                    }

                    item { AdminDisputeDetailFooter() }
                }
            }
        }
    }
}
