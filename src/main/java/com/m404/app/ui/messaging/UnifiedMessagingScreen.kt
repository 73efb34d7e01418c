/*
 * Builds the conversations list from UnifiedListViewModel's state: a loading skeleton, a
 * key-unlock form, an error view with retry, or the filterable thread list. UnifiedMessagingScreen
 * owns the UI state (filter, query, long-pressed thread, pending confirmation, sheet and dialog
 * flags) as MutableState and passes it to the children that write it. It shows each overlay while
 * its state is set. Display and swipe settings are read once from MessagingPreferences, and the
 * display ones reach rows through LocalMessagingDisplayPrefs. A menu or swipe action either runs
 * performSwipeAction at once or waits in pendingSwipeAction until SwipeConfirmDialog confirms it.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MarkChatRead
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.data.local.LocalMessagingDisplayPrefs
import com.m404.app.data.local.MessagingDisplayPrefs
import com.m404.app.data.local.MessagingPreferences
import com.m404.app.data.local.SwipeActionType
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.ErrorStateView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.messaging.components.CountFilterChip
import com.m404.app.ui.messaging.components.EncryptionLevel
import com.m404.app.ui.messaging.components.StaggeredAnimationBox
import com.m404.app.ui.messaging.components.ThreadListSkeleton
import com.m404.app.ui.messaging.components.ThreadSearchBar
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.ThreadDto

/**
 * The conversations list, a client's landing screen: filter chips, search, swipeable thread rows
 * with a long-press menu, bookmarks, and a button to start a conversation or a group. Without
 * E2E keys on the device it asks for the password that unlocks them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnifiedMessagingScreen(
    onThreadClick: (String) -> Unit,
    onBack: () -> Unit,
    onNewMessage: () -> Unit,
    onCreateGroup: () -> Unit,
    onAddressBook: () -> Unit,
    onMessagingSettings: () -> Unit,
    onUserProfile: (String, String, String?, Boolean, String?) -> Unit,
    viewModel: UnifiedListViewModel = viewModel(),
) {
    // Delegated with by, so each read yields the current UiState; it is copied into currentState
    // below before any type checks.
    val state by viewModel.state.collectAsState()
    // Kept as a State object rather than a delegated value, so ConversationListContent and each
    // row read previews.value themselves.
    val previews = viewModel.previews.collectAsState()
    val context = LocalContext.current
    // Read when the screen enters composition, so changes made in the messaging settings apply
    // on return.
    val prefs = remember { MessagingPreferences(context) }
    // One snapshot of the display settings, provided to every descendant through
    // LocalMessagingDisplayPrefs instead of being threaded through parameters.
    val displayPrefs = remember {
        MessagingDisplayPrefs(
            avatarTapAction = prefs.getAvatarTapAction(),
            listDensity = prefs.getListDensity(),
            showSubtitle = prefs.isShowSubtitle(),
            subtitleLineCount = prefs.getSubtitleLineCount(),
            showOnlineIndicator = prefs.isShowOnlineIndicator(),
            unreadBadgeStyle = prefs.getUnreadBadgeStyle(),
        )
    }
    // The swipe settings are remembered once in the same way and passed down to each row.
    val rightSwipeAction = remember { prefs.getRightSwipeAction() }
    val leftSwipeAction = remember { prefs.getLeftSwipeAction() }
    val swipeConfirmationEnabled = remember { prefs.isSwipeConfirmationEnabled() }
    // null is the "all" tab.
    val selectedType = rememberSaveable { mutableStateOf(prefs.getDefaultFilter().takeIf { it != "all" }) }
    // Like selectedType, the query is saveable, so both survive activity recreation; the flags and
    // holders below use plain remember and reset to empty or closed.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    // Non-null while the long-press menu is open for that thread; rows set it and the menu's
    // dismissal clears it.
    val contextThread = remember { mutableStateOf<ThreadDto?>(null) }
    // Non-null while a confirmation is pending; set by rows when swipe confirmation is on, and by
    // the menu's delete entry.
    val pendingSwipeAction = remember { mutableStateOf<SwipeAction?>(null) }
    val showBookmarks = remember { mutableStateOf(false) }
    // A bookmark's arrow closes the bookmarks and opens its conversation.
    val bookmarkToOpen by viewModel.bookmarkToOpen.collectAsState()
    // The effect restarts whenever the bookmark changes. Clearing it first makes the restart with
    // null do nothing, so one tap navigates exactly once: a bookmark in thread X closes the sheet
    // and calls onThreadClick with X's id, then the key becomes null and the let is skipped.
    LaunchedEffect(bookmarkToOpen) {
        bookmarkToOpen?.let {
            viewModel.bookmarkToOpen.value = null
            showBookmarks.value = false
            onThreadClick(it.threadId)
        }
    }
    val showHelp = remember { mutableStateOf(false) }
    val showNewDialog = remember { mutableStateOf(false) }

    // Coming back from a thread reloads the list; before the first load has succeeded this does
    // nothing.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // The help sheet for the "messages" topic; dismissing it only lowers the flag.
    if (showHelp.value) {
        HelpBottomSheet("messages") { showHelp.value = false }
    }
    // Each choice closes the dialog before navigating, so the dialog is not still open when the
    // user comes back.
    if (showNewDialog.value) {
        NewConversationDialog(
            onNewMessage = {
                showNewDialog.value = false
                onNewMessage()
            },
            onCreateGroup = {
                showNewDialog.value = false
                onCreateGroup()
            },
            onDismiss = { showNewDialog.value = false },
        )
    }
    // A local val, because Kotlin cannot smart-cast a delegated property; the is checks below
    // depend on this copy.
    val currentState = state
    // The sheet also needs Content state. If the state leaves Content while the flag is still
    // true, the sheet disappears, and it comes back when Content returns.
    if (showBookmarks.value && currentState is UnifiedListViewModel.UiState.Content) {
        ModalBottomSheet(onDismissRequest = { showBookmarks.value = false }) {
            with(BookmarksSheetContent(currentState, viewModel)) { invoke() }
        }
    }
    // The context sheet is tied to contextThread; its dismissal nulls the thread and closes it.
    contextThread.value?.let { thread ->
        ThreadContextSheet(
            thread = thread,
            threadName = threadDisplayName(thread),
            viewModel = viewModel,
            pendingSwipeAction = pendingSwipeAction,
            onDismiss = { contextThread.value = null },
        )
    }
    // onConfirm clears the pending action before running it. The lambda keeps its own reference to
    // action, so clearing the state loses nothing, and the dialog closes before any list update.
    pendingSwipeAction.value?.let { action ->
        SwipeConfirmDialog(
            action = action,
            onConfirm = {
                pendingSwipeAction.value = null
                performSwipeAction(action, viewModel)
            },
            onDismiss = { pendingSwipeAction.value = null },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.messaging_title)) },
                navigationIcon = { BackIconContent(onBack)() },
                actions = { TopBarActions(onMessagingSettings, viewModel, onAddressBook, showBookmarks, showHelp) },
            )
        },
        floatingActionButton = {
            AnimatedVisibility(visible = currentState is UnifiedListViewModel.UiState.Content) {
                // The add button exists only in the Content state, so it never shows over the
                // skeleton, the unlock form or the error.
                FabContent(showNewDialog)
            }
        },
    ) { padding ->
        CompositionLocalProvider(LocalMessagingDisplayPrefs provides displayPrefs) {
            // Applies the Scaffold's padding so the content sits below the top bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // One branch per UiState. Only Content gets the list and its filter and query
                // state; the other three replace the whole body.
                when (currentState) {
                    is UnifiedListViewModel.UiState.Loading -> ThreadListSkeleton()
                    is UnifiedListViewModel.UiState.NoKeys -> KeyUnlockContent(currentState) { viewModel.unlockKeys(it) }
                    is UnifiedListViewModel.UiState.Error -> ErrorStateView(
                        title = stringResource(R.string.messaging_error_loading),
                        message = currentState.message,
                        actionLabel = stringResource(R.string.messaging_retry),
                        onActionClick = { viewModel.retry() },
                    )
                    is UnifiedListViewModel.UiState.Content -> ConversationListContent(
                        state = currentState,
                        viewModel = viewModel,
                        previews = previews,
                        selectedType = selectedType,
                        searchQuery = searchQuery,
                        onThreadClick = onThreadClick,
                        onNewMessage = onNewMessage,
                        onUserProfile = onUserProfile,
                        rightSwipeAction = rightSwipeAction,
                        leftSwipeAction = leftSwipeAction,
                        swipeConfirmationEnabled = swipeConfirmationEnabled,
                        contextThread = contextThread,
                        pendingSwipeAction = pendingSwipeAction,
                    )
                }
            }
        }
    }
}

/**
 * Search bar, one chip per filter (with its count) and the filtered list, which pulls to refresh.
 * An empty result shows the empty state of the selected filter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ConversationListContent(
    state: UnifiedListViewModel.UiState.Content,
    viewModel: UnifiedListViewModel,
    previews: State<Map<String, String>>,
    selectedType: MutableState<String?>,
    searchQuery: MutableState<String>,
    onThreadClick: (String) -> Unit,
    onNewMessage: () -> Unit,
    onUserProfile: (String, String, String?, Boolean, String?) -> Unit,
    rightSwipeAction: SwipeActionType,
    leftSwipeAction: SwipeActionType,
    swipeConfirmationEnabled: Boolean,
    contextThread: MutableState<ThreadDto?>,
    pendingSwipeAction: MutableState<SwipeAction?>,
) {
    // Chip counts come from the non-archived threads, except the archived chip, which counts from
    // all items. No count looks at the search query, so a chip can read 12 while a search shows 2
    // rows.
    val active = state.items.filter { !it.isArchived }
    // A null type is the "all" tab; the other type strings must match the ones filterThreads and
    // ConversationListEmptyState test for.
    val tabs = listOf(
        TabInfo(null, stringResource(R.string.messaging_filter_all), active.size),
        TabInfo("unread", stringResource(R.string.messaging_filter_unread), active.count { it.unreadCount > 0 }),
        TabInfo("e2e", "E2E", active.count { isEndToEnd(it) }),
        TabInfo("pinned", stringResource(R.string.messaging_filter_pinned), active.count { it.isPinned }),
        TabInfo("groups", stringResource(R.string.messaging_filter_groups), active.count { isGroupLike(it) }),
        TabInfo("archived", stringResource(R.string.messaging_filter_archived), state.items.count { it.isArchived }),
    )
    // Recomputed on each recomposition from the current items, filter, query and previews.
    val filtered = filterThreads(state.items, selectedType.value, searchQuery.value, previews.value)

    Column(modifier = Modifier.fillMaxSize()) {
        ThreadSearchBar(
            query = searchQuery.value,
            onQueryChange = { searchQuery.value = it },
            placeholder = stringResource(R.string.messaging_search_placeholder),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Lazy list keys cannot be null, so the null "all" type is keyed as "all".
            items(tabs, key = { it.type ?: "all" }) { tab ->
                CountFilterChip(
                    label = tab.label,
                    selected = selectedType.value == tab.type,
                    onClick = { selectedType.value = tab.type },
                    count = tab.count,
                    accentCount = tab.type == "unread",
                )
            }
        }
        // The spinner follows state.isRefreshing, so it stops only when the view model reports the
        // refresh as finished.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // filtered can be empty because there are no threads or because nothing matches the
            // search; ConversationListEmptyState tells these cases apart with searching.
            if (filtered.isEmpty()) {
                // Scrollable so the pull gesture also works on an empty list.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    // searching is true only for a query with non-space text, the same test
                    // filterThreads makes after trimming.
                    ConversationListEmptyState(
                        type = selectedType.value,
                        searching = searchQuery.value.isNotBlank(),
                        onNewMessage = onNewMessage,
                    )
                }
            } else {
                // Rows are keyed by thread id, so a row keeps its state and animation when the
                // list reorders. Ids must be unique within filtered, because lazy lists reject
                // duplicate keys.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The index feeds StaggeredAnimationBox, which uses it with the id key.
                    itemsIndexed(filtered, key = { _, thread -> thread.id }) { index, thread ->
                        StaggeredAnimationBox(key = thread.id, index = index) {
                            // ThreadItemContent is built with everything a row needs, then invoked
                            // at once to emit the row.
                            ThreadItemContent(
                                thread = thread,
                                onThreadClick = onThreadClick,
                                rightSwipeAction = rightSwipeAction,
                                leftSwipeAction = leftSwipeAction,
                                threadName = threadDisplayName(thread),
                                viewModel = viewModel,
                                contextThread = contextThread,
                                onProfileClick = onUserProfile,
                                swipeConfirmationEnabled = swipeConfirmationEnabled,
                                pendingSwipeAction = pendingSwipeAction,
                                previews = previews,
                            )()
                        }
                    }
                }
            }
        }
    }
}

/**
 * The empty state of each filter; the "all" one offers to start a conversation.
 */
@Composable
internal fun ConversationListEmptyState(type: String?, searching: Boolean, onNewMessage: () -> Unit) {
    // The branch order matters. A search with no hits always shows the plain "no conversations"
    // view without a hint, whatever filter is selected. Both the null type and any unknown string
    // reach else.
    when {
        searching -> EmptyStateView(
            icon = Icons.Default.Search,
            title = stringResource(R.string.messaging_no_conversations),
        )
        // Each named filter gets its own icon, title and hint, with no action button.
        type == "unread" -> EmptyStateView(
            icon = Icons.Default.MarkChatRead,
            title = stringResource(R.string.messaging_no_unread),
            subtitle = stringResource(R.string.messaging_no_unread_hint),
        )
        type == "e2e" -> EmptyStateView(
            icon = Icons.Default.Shield,
            title = stringResource(R.string.messaging_no_e2e),
            subtitle = stringResource(R.string.messaging_no_e2e_hint),
        )
        type == "pinned" -> EmptyStateView(
            icon = Icons.Default.PushPin,
            title = stringResource(R.string.messaging_no_pinned),
            subtitle = stringResource(R.string.messaging_no_pinned_hint),
        )
        type == "groups" -> EmptyStateView(
            icon = Icons.Default.Group,
            title = stringResource(R.string.messaging_no_groups),
            subtitle = stringResource(R.string.messaging_no_groups_hint),
        )
        type == "archived" -> EmptyStateView(
            icon = Icons.Default.Archive,
            title = stringResource(R.string.messaging_no_archived),
            subtitle = stringResource(R.string.messaging_no_archived_hint),
        )
        else -> EmptyStateView(
            icon = Icons.Outlined.ChatBubbleOutline,
            title = stringResource(R.string.messaging_no_conversations),
            subtitle = stringResource(R.string.messaging_start_new_conversation),
            actionLabel = stringResource(R.string.messaging_new_message),
            onAction = onNewMessage,
        )
    }
}

/**
 * Archived threads show only under the "archived" filter. The query matches the title, the other
 * participant's name or the decrypted preview, ignoring case.
 */
internal fun filterThreads(
    threads: List<ThreadDto>,
    type: String?,
    query: String,
    previews: Map<String, String>,
): List<ThreadDto> {
    // Only "archived" keeps archived threads; every other branch drops them. A null or unknown
    // type falls to else, the same as "all". For example, with A (pinned, 3 unread) and B
    // (archived, 1 unread), "unread" gives [A] and "archived" gives [B].
    val byType = when (type) {
        "archived" -> threads.filter { it.isArchived }
        "unread" -> threads.filter { !it.isArchived && it.unreadCount > 0 }
        "e2e" -> threads.filter { !it.isArchived && isEndToEnd(it) }
        "pinned" -> threads.filter { !it.isArchived && it.isPinned }
        "groups" -> threads.filter { !it.isArchived && isGroupLike(it) }
        else -> threads.filter { !it.isArchived }
    }
    // Leading and trailing spaces are ignored, so a blank query returns the type-filtered list
    // unchanged, and "  bob " matches a username "Bob".
    val q = query.trim()
    if (q.isEmpty()) return byType
    // The == true checks make a missing title, username or preview count as no match rather than
    // an error; a thread without a decrypted preview can match only by name.
    return byType.filter { thread ->
        thread.title?.contains(q, ignoreCase = true) == true ||
            thread.otherParticipant?.username?.contains(q, ignoreCase = true) == true ||
            previews[thread.id]?.contains(q, ignoreCase = true) == true
    }
}

/**
 * Only the private and group E2E levels that EncryptionLevel.from derives count for the E2E chip
 * and filter.
 */
private fun isEndToEnd(thread: ThreadDto): Boolean {
    val level = EncryptionLevel.from(thread)
    return level == EncryptionLevel.PrivateE2E || level == EncryptionLevel.GroupE2E
}

/**
 * Both "group" and "channel" thread types fall under the groups chip and filter.
 */
private fun isGroupLike(thread: ThreadDto): Boolean = thread.type == "group" || thread.type == "channel"

/**
 * Falls back from the title to the other participant's username, then to a generic string. It is
 * composable because that last step uses stringResource.
 */
@Composable
internal fun threadDisplayName(thread: ThreadDto): String =
    thread.title ?: thread.otherParticipant?.username ?: stringResource(R.string.messaging_conversation)

/**
 * Long-press menu of a thread. Each entry toggles the thread's state at once; delete asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ThreadContextSheet(
    thread: ThreadDto,
    threadName: String,
    viewModel: UnifiedListViewModel,
    pendingSwipeAction: MutableState<SwipeAction?>,
    onDismiss: () -> Unit,
) {
    // Closes the sheet, then runs the action at once. Menu entries never ask for confirmation,
    // whatever the swipe-confirmation setting, because only delete goes through
    // pendingSwipeAction.
    val run = { type: SwipeActionType ->
        onDismiss()
        performSwipeAction(SwipeAction(type, thread, threadName), viewModel)
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(bottom = Spacing.xxl)) {
            Text(
                text = threadName,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            )
            HorizontalDivider()
            // Pin, mute, archive and label always appear, in this order; each content composable
            // receives the thread.
            ContextActionRow({ run(SwipeActionType.PIN) }) { PinActionContent(thread) }
            ContextActionRow({ run(SwipeActionType.MUTE) }) { MuteActionContent(thread) }
            ContextActionRow({ run(SwipeActionType.ARCHIVE) }) { ArchiveActionContent(thread) }
            ContextActionRow({ run(SwipeActionType.LABEL) }) { LabelActionContent(thread) }
            // Shown only when something is unread. It calls markAsRead directly rather than going
            // through SwipeActionType.
            if (thread.unreadCount > 0) {
                ContextActionRow({
                    onDismiss()
                    viewModel.markAsRead(thread.id)
                }) {
                    Icon(Icons.Default.DoneAll, contentDescription = null)
                    Spacer(Modifier.width(Spacing.sm))
                    Text(stringResource(R.string.messaging_mark_as_read))
                }
            }
            // Delete does not run here. It parks a SwipeAction that the screen shows in
            // SwipeConfirmDialog, and only that dialog's confirm runs performSwipeAction.
            ContextActionRow({
                onDismiss()
                pendingSwipeAction.value = SwipeAction(SwipeActionType.DELETE, thread, threadName)
            }) {
                Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(Spacing.sm))
                Text(stringResource(R.string.messaging_delete), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun ContextActionRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Shared by the context sheet and the new-conversation dialog. Because clickable comes before
    // padding, the padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Asks before a swipe or menu action; the text names what will happen to the thread.
 */
@Composable
internal fun SwipeConfirmDialog(action: SwipeAction, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val thread = action.thread
    // Picks the wording from the action and the thread's current state. ARCHIVE on an archived
    // thread gives the unarchive pair, and LABEL on a labelled thread gives the unlabel pair. NONE
    // reuses the delete pair.
    val (title, message) = when (action.type) {
        SwipeActionType.ARCHIVE -> if (thread.isArchived) {
            R.string.messaging_confirm_unarchive_title to R.string.messaging_confirm_unarchive_message
        } else {
            R.string.messaging_confirm_archive_title to R.string.messaging_confirm_archive_message
        }
        SwipeActionType.MUTE -> if (thread.isMuted) {
            R.string.messaging_confirm_unmute_title to R.string.messaging_confirm_unmute_message
        } else {
            R.string.messaging_confirm_mute_title to R.string.messaging_confirm_mute_message
        }
        SwipeActionType.PIN -> if (thread.isPinned) {
            R.string.messaging_confirm_unpin_title to R.string.messaging_confirm_unpin_message
        } else {
            R.string.messaging_confirm_pin_title to R.string.messaging_confirm_pin_message
        }
        SwipeActionType.LABEL -> if (thread.label != null) {
            R.string.messaging_confirm_unlabel_title to R.string.messaging_confirm_unlabel_message
        } else {
            R.string.messaging_confirm_label_title to R.string.messaging_confirm_label_message
        }
        SwipeActionType.DELETE, SwipeActionType.NONE ->
            R.string.messaging_confirm_delete_title to R.string.messaging_confirm_delete_message
    }
    // The message string takes the thread name as its format argument. Only DELETE is marked
    // destructive.
    ConfirmDialog(
        title = stringResource(title),
        message = stringResource(message, action.threadName),
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        isDestructive = action.type == SwipeActionType.DELETE,
    )
}

/**
 * Opened by the add button: a private conversation or a group.
 */
@Composable
internal fun NewConversationDialog(onNewMessage: () -> Unit, onCreateGroup: () -> Unit, onDismiss: () -> Unit) {
    // The empty confirm button leaves the two rows as the only choices, each running its callback,
    // with Cancel as the way out.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.messaging_new)) },
        text = {
            Column {
                Text(
                    text = stringResource(R.string.messaging_new_prompt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(Spacing.md))
                ContextActionRow(onNewMessage) {
                    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                    Spacer(Modifier.width(Spacing.md))
                    Text(stringResource(R.string.messaging_new_message))
                }
                ContextActionRow(onCreateGroup) {
                    Icon(Icons.Default.Group, contentDescription = null)
                    Spacer(Modifier.width(Spacing.md))
                    Text(stringResource(R.string.messaging_group))
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * Shown while the device has no E2E keys: the password unlocks them (they are derived from it).
 */
@Composable
internal fun KeyUnlockContent(state: UnifiedListViewModel.UiState.NoKeys, onUnlock: (String) -> Unit) {
    // Held in plain remember, so a typed password is lost if the activity is recreated.
    val password = remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(Spacing.lg))
        Text(stringResource(R.string.key_unlock_title), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Spacing.sm))
        Text(
            text = stringResource(R.string.key_unlock_description),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.lg))
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text(stringResource(R.string.key_unlock_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error comes from the NoKeys state and sits under the field until the state changes.
        state.error?.let {
            Spacer(Modifier.height(Spacing.sm))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(Spacing.lg))
        // Disabled while an unlock is running or the field is empty. The password is passed to
        // onUnlock exactly as typed, spaces included.
        Button(
            onClick = { onUnlock(password.value) },
            enabled = !state.isUnlocking && password.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While unlocking, a small spinner takes the label's place inside the button.
            if (state.isUnlocking) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.key_unlock_button))
            }
        }
    }
}
