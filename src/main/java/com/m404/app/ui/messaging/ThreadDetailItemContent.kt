/*
 * Builds the composable for one row of a thread's message list, choosing from the ChatItem at the
 * given index between a MessageBubble for a single message and a MediaClusterBubble for a group of
 * media messages. Both branches read shared state holders passed in by the caller. Byte caches,
 * download progress and style flow into the bubbles, while taps and long presses write back into
 * viewer and context-menu state or call the view model. The nested Card renders a compact text
 * preview of one message from its own list. invoke must run only while the UI state is Content,
 * since both branches cast it.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.messaging.components.MediaClusterBubble
import com.m404.app.ui.messaging.components.MessageBubble
import com.m404.app.ui.messaging.components.swipeToReply
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

/** Content of one row in the thread's message list: a single message bubble or a media cluster. */
internal class ThreadDetailItemContent(
    private val items: List<ChatItem>,
    private val state: ThreadDetailViewModel.UiState,
    private val isGroup: Boolean,
    private val viewModel: ThreadDetailViewModel,
    private val mediaBytesCache: State<Map<String, ByteArray>>,
    private val coroutineScope: CoroutineScope,
    private val onNavigate: (String) -> Unit,
    private val audioPlaybackManager: AudioPlaybackManager,
    private val newMessageIds: MutableState<Set<String>>,
    private val conversationStyle: MutableState<ConversationStyle?>,
    private val thumbnailBytesCache: State<Map<String, ByteArray>>,
    private val downloadProgress: State<Map<String, Int>>,
    private val viewerMessage: MutableState<DisplayMessage?>,
    private val viewerBytes: MutableState<ByteArray?>,
    private val viewerLoading: MutableState<Boolean>,
    private val contextMessage: MutableState<DisplayMessage?>,
    private val viewerCluster: MutableState<List<DisplayMessage>?>,
    private val viewerClusterIndex: MutableIntState
) {
    /**
     * Called once per lazy-list index; reading each State holder's value here subscribes the row,
     * so a cache, progress, style or new-message change recomposes it.
     */
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise the lookup throws.
        when (val item = items[index]) {
            is ChatItem.Single -> {
                // Unchecked cast: any state other than Content throws ClassCastException here.
                val content = state as ThreadDetailViewModel.UiState.Content
                val msg = item.message
                // Ownership is decided by sender id alone and is also handed to swipeToReply.
                val isOwn = msg.senderId == content.currentUserId
                // A bubble is a search hit only when searchIndex is non-negative and the id at
                // that position matches, e.g. searchIndex 1 with searchResults [a, b] marks only
                // message b, while -1 marks none.
                MessageBubble(
                    message = msg,
                    isOwnMessage = isOwn,
                    showSenderName = isGroup,
                    onLoadMedia = { tapped ->
                        viewerMessage.value = tapped
                        val cached = tapped.mediaId?.let { mediaBytesCache.value[it] }
                        if (cached != null) {
                            // Cache hit: the viewer gets the bytes at once and skips the loading
                            // state.
                            viewerBytes.value = cached
                            viewerLoading.value = false
                        } else {
                            // Cache miss: the viewer stays in loading until the view model's
                            // callback delivers bytes.
                            viewerLoading.value = true
                            viewModel.loadMediaForViewer(tapped) { result ->
                                coroutineScope.launch {
                                    // Identity check drops a late result if viewerMessage has
                                    // since been set to anything else, so bytes for an earlier tap
                                    // never overwrite the current viewer.
                                    if (viewerMessage.value === tapped) {
                                        viewerBytes.value = result
                                        viewerLoading.value = false
                                    }
                                }
                            }
                        }
                    },
                    onDownloadMedia = { pressed ->
                        // While messages are selected a press toggles selection instead of opening the menu
                        if (content.selectedMessageIds.isNotEmpty()) {
                            viewModel.toggleMessageSelection(pressed.id)
                        } else {
                            // With no selection active, the pressed message is stored in
                            // contextMessage for the caller to act on.
                            contextMessage.value = pressed
                        }
                    },
                    onDownloadFile = { viewModel.downloadFile(msg) },
                    onRetryMessage = { viewModel.retryMessage(it) },
                    onNavigate = { onNavigate(it) },
                    isHighlighted = content.selectedMessageIds.contains(msg.id),
                    isSearchResult = content.searchIndex >= 0 && content.searchResults.getOrNull(content.searchIndex) == msg.id,
                    isNewMessage = newMessageIds.value.contains(msg.id),
                    conversationStyle = conversationStyle.value,
                    audioPlaybackManager = audioPlaybackManager,
                    messageBytesCache = mediaBytesCache.value,
                    thumbnailBytesCache = thumbnailBytesCache.value,
                    downloadProgress = downloadProgress.value,
                    onToggleReaction = viewModel::toggleReaction,
                    onForward = viewModel::openForwardSheet,
                    linkPreviews = content.linkPreviews,
                    onLongTap = { viewModel.openBubbleMenu(it) },
                    // A bubble swiped sideways is quoted for a reply.
                    modifier = with(lazyItemScope) { Modifier.animateItem() }.swipeToReply(msg, isOwn) { viewModel.setReplyingTo(it) },
                    onRequestMediaBytes = MediaBytesRequestHandler(viewModel), onRequestThumbnailBytes = ThumbnailRequestHandler(viewModel)
                )
            }

            is ChatItem.Cluster -> {
                // Same unchecked cast as the single-message branch; a non-Content state throws.
                val content = state as ThreadDetailViewModel.UiState.Content
                // A cluster must hold at least one message, since first() throws on an empty list.
                // The first sender decides isMine for the whole cluster.
                val isOwn = item.messages.first().senderId == content.currentUserId
                // Taps are delegated to ClusterTapHandler, which receives the viewer cluster and
                // index holders plus the media cache; the long press follows the same
                // selection-first rule as a single bubble.
                MediaClusterBubble(
                    messages = item.messages,
                    isMine = isOwn,
                    showSender = isGroup,
                    style = conversationStyle.value,
                    imageBytes = mediaBytesCache.value,
                    thumbnailBytes = thumbnailBytesCache.value,
                    progressMap = downloadProgress.value,
                    onClick = ClusterTapHandler(state, viewModel, item, viewerCluster, viewerClusterIndex, mediaBytesCache),
                    onLongPress = { pressed ->
                        if (content.selectedMessageIds.isNotEmpty()) {
                            viewModel.toggleMessageSelection(pressed.id)
                        } else {
                            contextMessage.value = pressed
                        }
                    },
                    onReactionClick = viewModel::toggleReaction,
                    onRequestMediaBytes = MediaBytesRequestHandler(viewModel), onRequestThumbnailBytes = ThumbnailRequestHandler(viewModel),
                    modifier = with(lazyItemScope) { Modifier.animateItem() }
                )
            }
        }
    }

    /**
     * Standalone preview of one message from its own list; the sender line uses customBubbleColor
     * when it is set and the theme's primary color otherwise.
     */
    internal class Card(
        private val items: List<DisplayMessage>,
        private val customBubbleColor: Color?,
    ) {
        @Composable
        operator fun invoke(index: Int) {
            val msg = items[index]
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Sizes.bubbleCornerRadiusSmall),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column(
                    modifier = Modifier.padding(Spacing.md),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An empty senderUsername is shown as the thread_me string resource.
                    val sender = msg.senderUsername.ifEmpty { stringResource(R.string.thread_me) }
                    Text(
                        text = sender,
                        color = customBubbleColor ?: MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(Spacing.xs))
                    // Null content falls back to the thread_media_bracket placeholder, and long
                    // text is cut to three lines with an ellipsis.
                    Text(
                        text = msg.content ?: stringResource(R.string.thread_media_bracket),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
