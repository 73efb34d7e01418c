/*
 * Renders the admin channel list body for the view model's current UiState: a skeleton while
 * loading, an error view whose retry calls load, a centered empty-state message, or a
 * pull-to-refresh list of channels. As an extension on AnimatedContentScope it is meant to run
 * inside an AnimatedContent transition. Click callbacks and the deletion-target state pass
 * straight through to each channel row.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.shared.model.AdminChannelDto

@Composable
internal fun AnimatedContentScope.AdminChannelsAnimatedContent(
    s: AdminChannelsViewModel.UiState,
    viewModel: AdminChannelsViewModel,
    onChannelClick: (String) -> Unit,
    onEditChannel: (String) -> Unit,
    channelToDelete: MutableState<AdminChannelDto?>
) {
    when (s) {
        is AdminChannelsViewModel.UiState.Loading -> {
            SkeletonListScreen()
        }
        is AdminChannelsViewModel.UiState.Error -> {
            // remember(viewModel) keeps one retry lambda across recompositions, so ApiErrorView
            // gets a stable argument; a new lambda is built only when the view model instance
            // changes.
            ApiErrorView(
                message = s.message,
                onRetry = remember(viewModel) { { viewModel.load() } }
            )
        }
        is AdminChannelsViewModel.UiState.Empty -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                EmptyStateView(
                    icon = Icons.Filled.Forum,
                    title = stringResource(R.string.admin_channels_empty_title),
                    subtitle = stringResource(R.string.admin_channels_empty_subtitle)
                )
            }
        }
        is AdminChannelsViewModel.UiState.Content -> {
            // The spinner follows isRefreshing from the Content state, so the current list stays
            // visible during a refresh, which calls refresh rather than load.
            PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = remember(viewModel) { { viewModel.refresh() } },
                modifier = Modifier.fillMaxSize()
            ) {
                // Padding order is start, top, end, bottom: 16, 8, 16 and 16 dp, with 8 dp between
                // items.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        ChannelsHeaderItem(s)
                    }

                    item {
                        ChannelsFooterItem(s)
                    }

                    // Keying by channel id keeps each row's state and entry animation tied to its
                    // channel when the list changes; duplicate ids make LazyColumn throw.
                    itemsIndexed(
                        items = s.channels,
                        key = { _, c -> c.id }
                    ) { index, channel ->
                        AnimatedListItem(index = index) {
                            // Every row gets the same MutableState, so it holds at most one
                            // channel pending deletion at a time.
                            AdminChannelItemContent(
                                channel = channel,
                                onChannelClick = onChannelClick,
                                onEditChannel = onEditChannel,
                                channelToDelete = channelToDelete
                            )
                        }
                    }
                }
            }
        }
    }
}
