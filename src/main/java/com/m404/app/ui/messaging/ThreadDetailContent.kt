/*
 * Draws the body of a conversation thread: an optional error banner and a search bar, then a box
 * that paints a background image, pattern or colour behind a lazy list of date headers and
 * clustered message rows. The class takes the UI state and a set of shared mutable holders
 * (viewer, context menu, new message ids) through its constructor, and passes them down to every
 * row, so rows and overlays read and write the same state. Three effects drive scrolling: one runs
 * when the search index changes, one when the message count changes, and a layout listener jumps
 * to the last row while the keyboard is open.
 */
package com.m404.app.ui.messaging

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import coil.compose.rememberAsyncImagePainter
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern
import com.m404.app.ui.messaging.components.patterns.animatedBackgroundPattern
import com.m404.app.ui.messaging.components.patterns.backgroundPattern
import com.m404.app.ui.theme.Spacing
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

/**
 * Holds every value the thread body needs; call it as a composable function with the scaffold
 * padding.
 */
internal class ThreadDetailContent(
    private val state: ThreadDetailViewModel.UiState,
    private val messagesWithDates: List<Pair<String, List<DisplayMessage>>>,
    private val listState: LazyListState,
    private val backgroundPattern: BackgroundPattern,
    private val isPatternAnimated: Boolean,
    private val customBubbleColor: Color?,
    private val isAnyOverlayOpen: Boolean,
    private val customBackgroundColor: Color?,
    private val coroutineScope: CoroutineScope,
    private val viewModel: ThreadDetailViewModel,
    private val backgroundImagePath: MutableState<String?>,
    private val backgroundImageOpacity: Float,
    private val conversationStyle: MutableState<ConversationStyle?>,
    private val mediaBytesCache: State<Map<String, ByteArray>>,
    private val thumbnailBytesCache: State<Map<String, ByteArray>>,
    private val downloadProgress: State<Map<String, Int>>,
    private val isGroup: Boolean,
    private val onNavigate: (String) -> Unit,
    private val audioPlaybackManager: AudioPlaybackManager,
    private val newMessageIds: MutableState<Set<String>>,
    private val viewerMessage: MutableState<DisplayMessage?>,
    private val viewerBytes: MutableState<ByteArray?>,
    private val viewerLoading: MutableState<Boolean>,
    private val contextMessage: MutableState<DisplayMessage?>,
    private val viewerCluster: MutableState<List<DisplayMessage>?>,
    private val viewerClusterIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        val modifier = Modifier.padding(padding)
        // The cast is unchecked, so this composable must only be called while the state is
        // UiState.Content; any other state throws ClassCastException here.
        val content = state as ThreadDetailViewModel.UiState.Content
        val sendError = content.errorMessage != null
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AnimatedVisibility(visible = sendError) {
                sendErrorBanner(state)
            }
            AnimatedVisibility(visible = content.isSearchVisible) {
                searchBar(state, viewModel)
            }
            val integer = content.searchIndex
            // Keying on searchIndex restarts the effect each time the index moves, which cancels
            // any earlier search scroll still running.
            LaunchedEffect(integer) {
                scrollToSearchResult(state, messagesWithDates, listState)
            }
            // A pattern is drawn only when no background image is set and the pattern is not NONE.
            // If no custom bubble colour is set, it uses a fixed colour instead.
            val modifier2: Modifier = if (backgroundImagePath.value == null && backgroundPattern != BackgroundPattern.NONE) {
                    if (isPatternAnimated) {
                        Modifier.animatedBackgroundPattern(
                        backgroundPattern,
                        customBubbleColor ?: Color(0xFF7C3AED),
                        true,
                        isAnyOverlayOpen,)
                    } else Modifier.backgroundPattern(
                    backgroundPattern,
                    customBubbleColor ?: Color(0xFF7C3AED),)
                } else Modifier
            // weight(1f) gives the box all the height left under the banner and search bar. A
            // solid custom colour applies only without a background image; the other two branches
            // add nothing.
            val modifier3 = Modifier
                .weight(1f)
                .then(if (backgroundImagePath.value == null && customBackgroundColor != null) Modifier.background(customBackgroundColor) else if (backgroundImagePath.value == null) Modifier else Modifier)
                .then(
                    modifier2,
                )
            Box(modifier = modifier3, contentAlignment = Alignment.TopStart) {
                if (backgroundImagePath.value != null) {
                    // Read once into a local so the painter and the scrim below work from the same
                    // path.
                    val s: String = backgroundImagePath.value!!
                    Image(
                        painter = rememberAsyncImagePainter(File(s)),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        alpha = backgroundImageOpacity,
                    )
                    // The scrim darkens as the image gets fainter, kept between 0.2 and 0.7:
                    // opacity 0.4 gives 0.6, opacity 0.9 gives 0.1 raised to 0.2, and opacity 0.1
                    // gives 0.9 cut to 0.7.
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = (1f - backgroundImageOpacity).coerceIn(0.2f, 0.7f))))
                }
                val values = PaddingValues(vertical = Spacing.sm)
                // The list builder is rebuilt only when one of these keys changes. The mutable
                // holders are compared as objects, not by their values, so a new conversation
                // style does not rebuild the builder; rows receive the holders themselves and can
                // read their current values.
                val lazyContent: LazyListScope.() -> Unit = remember(
                    messagesWithDates,
                    state,
                    conversationStyle,
                    mediaBytesCache,
                    thumbnailBytesCache,
                    downloadProgress,
                    isGroup,
                    viewModel,
                    coroutineScope,
                    onNavigate,
                    audioPlaybackManager,)
                {
                    {
                    // Each date group adds one header keyed "date_" plus its label, then one item
                    // per cluster keyed by stableKey. LazyColumn throws on duplicate keys, so
                    // labels and stable keys must be unique across the whole list.
                    for (pair in messagesWithDates) {
                        val s1 = pair.first
                        val list3 = pair.second
                        val key = "date_$s1"
                        this.item(key = key) {
                            dateHeader(s1)
                        }
                        // Clusters are computed here and again for totalItems below; both use the
                        // same grouping, so the count matches the rows actually emitted.
                        val list4 = com.m404.app.ui.messaging.groupMessagesIntoClusters(list3)
                        this.items(
                            count = list4.size,
                            key = {
                                list4[it].stableKey
                            },
                        ) { index ->
                            messageItem(
                                list4,
                                index,
                                state,
                                isGroup,
                                viewModel,
                                mediaBytesCache,
                                coroutineScope,
                                onNavigate,
                                audioPlaybackManager,
                                newMessageIds,
                                conversationStyle,
                                thumbnailBytesCache,
                                downloadProgress,
                                viewerMessage,
                                viewerBytes,
                                viewerLoading,
                                contextMessage,
                                viewerCluster,
                                viewerClusterIndex,)
                        }
                    }
                }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = values,
                    reverseLayout = false,
                    content = lazyContent,
                )
            }
            // Counts one header plus the clusters for each group. For example, two days with 3 and
            // 2 clusters give 1+3+1+2 = 7 items, so the last index is 6.
            val totalItems = remember(messagesWithDates) {
                messagesWithDates.fold(0) { acc, (_, msgs) ->
                    acc + 1 + com.m404.app.ui.messaging.groupMessagesIntoClusters(msgs).size
                }
            }
            val integer1 = content.messages.size
            // Keyed on the raw message count rather than totalItems, so a new or removed message
            // triggers a scroll even when the cluster count stays the same.
            LaunchedEffect(integer1) {
                scrollToLatest(state, totalItems, coroutineScope, listState)
            }
            val view = LocalView.current
            // Re-registering whenever totalItems changes lets the listener capture the current
            // count. onDispose removes the old listener so listeners do not pile up on the view
            // tree.
            DisposableEffect(view, totalItems) {
                // Global layout fires on every layout pass, so while the keyboard stays open each
                // pass can launch another scroll to the end.
                val listener = ViewTreeObserver.OnGlobalLayoutListener {
                    scrollOnKeyboardOpen(
                        view,
                        totalItems,
                        coroutineScope,
                        listState,
                    )
                }
                view.viewTreeObserver.addOnGlobalLayoutListener(listener)
                onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
            }
        }
    }

    /** The reason the last send or edit failed, above the list. */
    @Composable
    private fun sendErrorBanner(state: ThreadDetailViewModel.UiState) {
        // The safe cast with orEmpty shows empty text instead of throwing when the state is not
        // Content.
        Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
            Text(
                (state as? ThreadDetailViewModel.UiState.Content)?.errorMessage.orEmpty(),
                color = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.padding(Spacing.sm),
            )
        }
    }

    /**
     * As an extension on AnimatedVisibilityScope, this can only be called inside
     * AnimatedVisibility content. It hands that scope to SearchBarSurface.
     */
    @Composable
    private fun AnimatedVisibilityScope.searchBar(state: ThreadDetailViewModel.UiState, viewModel: ThreadDetailViewModel) =
        SearchBarSurface(state, viewModel).invoke(this)

    @Composable
    private fun dateHeader(label: String) = DateSeparator(label)

    /** Row [index] of [items]; a message holding a link asks the server once for the link's preview. */
    @Composable
    private fun LazyItemScope.messageItem(
        items: List<ChatItem>,
        index: Int,
        state: ThreadDetailViewModel.UiState,
        isGroup: Boolean,
        viewModel: ThreadDetailViewModel,
        mediaBytesCache: State<Map<String, ByteArray>>,
        coroutineScope: CoroutineScope,
        onNavigate: (String) -> Unit,
        audioPlaybackManager: AudioPlaybackManager,
        newMessageIds: MutableState<Set<String>>,
        conversationStyle: MutableState<ConversationStyle?>,
        thumbnailBytesCache: State<Map<String, ByteArray>>,
        downloadProgress: State<Map<String, Int>>,
        viewerMessage: MutableState<DisplayMessage?>,
        viewerBytes: MutableState<ByteArray?>,
        viewerLoading: MutableState<Boolean>,
        contextMessage: MutableState<DisplayMessage?>,
        viewerCluster: MutableState<List<DisplayMessage>?>,
        viewerClusterIndex: MutableIntState,
    ) {
        // Only single-message rows are checked for links; cluster rows give null here.
        val message = (items[index] as? ChatItem.Single)?.message
        // Deleted messages and messages that already carry embed data get no lookup. Otherwise the
        // first match of LINK_PATTERN in the content is used.
        val link = if (message == null || message.isDeleted || message.embedData != null) null
            else message.content?.let { LINK_PATTERN.find(it)?.value }
        // The effect runs when the row enters composition or its link changes, and it builds a
        // fresh LinkPreviewHandler each time.
        if (link != null) LaunchedEffect(link) { LinkPreviewHandler(viewModel)(link) }
        // A new ThreadDetailItemContent is built on each recomposition and invoked with this item
        // scope and the row index.
        ThreadDetailItemContent(
            items, state, isGroup, viewModel, mediaBytesCache, coroutineScope, onNavigate, audioPlaybackManager, newMessageIds,
            conversationStyle, thumbnailBytesCache, downloadProgress, viewerMessage, viewerBytes, viewerLoading, contextMessage,
            viewerCluster, viewerClusterIndex,
        ).invoke(this, index)
    }

    /**
     * Passes the totalItems counted in the current composition, so the target index reflects the
     * rows now in the list.
     */
    private fun scrollToLatest(state: ThreadDetailViewModel.UiState, totalItems: Int, coroutineScope: CoroutineScope, listState: LazyListState) =
        coroutineScope.scrollToLatestMessage(state, totalItems, listState)

    companion object {
        // Animated scroll suspends until the animation ends or its coroutine is cancelled.
        private suspend fun scrollToIndex(listState: LazyListState, index: Int) = listState.animateScrollToItem(index)

        // A visible frame shorter than the root view by more than 15% means the keyboard is open.
        private fun scrollOnKeyboardOpen(
            view: android.view.View,
            totalItems: Int,
            coroutineScope: CoroutineScope,
            listState: LazyListState,
        ) {
            // The visible frame excludes the area covered by the keyboard. Root height minus the
            // frame bottom gives the covered height: with a 2400 px root and a bottom of 1500, 900
            // exceeds 360 and the list scrolls; with a bottom of 2300, 100 does not. The
            // totalItems check keeps the target index from becoming -1 on an empty list.
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            val screenHeight = view.rootView.height
            val keypadHeight = screenHeight - r.bottom
            if (keypadHeight > screenHeight * 0.15 && totalItems > 0) {
                coroutineScope.launch { scrollToIndex(listState, totalItems - 1) }
            }
        }
    }
}
