package com.m404.app.ui.admin

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.messaging.DisplayMessage

/** The channel's name once it is loaded. */
@Composable
internal fun AdminChannelDetailTitle(state: AdminChannelDetailViewModel.UiState) {
    Text((state as? AdminChannelDetailViewModel.UiState.Content)?.channel?.name ?: stringResource(R.string.admin_channel_detail_title))
}

/** Opens the loaded channel's form. */
@Composable
internal fun EditAction(onEdit: (String) -> Unit, state: AdminChannelDetailViewModel.UiState) {
    val content = state as? AdminChannelDetailViewModel.UiState.Content ?: return
    IconButton(onClick = { onEdit(content.channel.id) }) { Icon(Icons.Filled.Edit, stringResource(R.string.edit)) }
}

/** The channel's messages, oldest first; a long press opens a message's actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AdminChannelDetailBody(
    s: AdminChannelDetailViewModel.UiState,
    viewModel: AdminChannelDetailViewModel,
    channelId: String,
    onLongPress: (DisplayMessage) -> Unit,
) {
    when (s) {
        is AdminChannelDetailViewModel.UiState.Loading -> SkeletonListScreen(showHeader = false)
        is AdminChannelDetailViewModel.UiState.Error -> ApiErrorView(s.message, { viewModel.load(channelId) })
        is AdminChannelDetailViewModel.UiState.Content -> Column(Modifier.fillMaxSize()) {
            if (!s.channel.isActive) Text(
                stringResource(R.string.admin_channel_detail_inactive), color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(16.dp),
            )
            if (s.messages.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.admin_channel_detail_empty))
            } else LazyColumn(
                contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize(),
            ) {
                items(s.messages, key = { it.id }) { msg ->
                    Card(Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { onLongPress(msg) })) {
                        Column(Modifier.padding(12.dp)) {
                            Text(msg.senderUsername, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                            msg.replyToUsername?.let { Text("↪ $it: ${msg.replyToContent.orEmpty()}", style = MaterialTheme.typography.bodySmall) }
                            if (msg.isDeleted) Text(stringResource(R.string.admin_channel_detail_msg_deleted), fontStyle = FontStyle.Italic)
                            else Text(msg.content.orEmpty())
                            Text(msg.createdAt.take(16).replace('T', ' '), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ReplyLabel() = Text(stringResource(R.string.thread_reply))

@Composable
internal fun CopyLabel() = Text(stringResource(R.string.copy))

@Composable
internal fun DeleteLabel() = Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
