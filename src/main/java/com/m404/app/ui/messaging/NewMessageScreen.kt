/*
 * Renders the screen for starting a new conversation and forwards user actions to
 * NewMessageViewModel. The screen collects the view model's state and reacts to one-shot fields in
 * the Content state: a created thread id, an action message and a profile preview. For each one it
 * calls back into the view model to clear the field or dismiss the preview. The Scaffold body
 * cross-fades between UiState classes. NewMessageContent is a callback-driven lazy list: a search
 * bar and filter chips, then either search results or suggestion sections, and it requests further
 * pages when scrolled near the end.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.messaging.components.ItemKeyLookup
import com.m404.app.ui.messaging.components.ItemTypeLookup
import com.m404.shared.model.UserSearchItem

/**
 * New message screen — search bar, filter chips, suggestions/results.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewMessageScreen(
    onBack: () -> Unit,
    onConversationCreated: (String) -> Unit,
    onProfileClick: (String) -> Unit = {},
    preSelectedUserId: String? = null,
    viewModel: NewMessageViewModel = viewModel(),
) {
    // Every effect and branch below reads this snapshot, so any state emission recomposes the
    // screen and re-evaluates the one-shot fields.
    val uiState by viewModel.state.collectAsState()
    // Held with remember rather than rememberSaveable, so an open help sheet is closed again after
    // a configuration change.
    var showHelp by remember { mutableStateOf(false) }

    if (showHelp) {
        HelpBottomSheet(screenKey = "messages/new", onDismiss = { showHelp = false })
    }

    // Navigate to conversation on thread creation
    val createdThreadId = (uiState as? NewMessageViewModel.UiState.Content)?.createdThreadId
    // Keyed on the id, so navigation runs once per new id. Navigation happens before the clear;
    // after the clear the key becomes null and the rerun does nothing.
    LaunchedEffect(createdThreadId) {
        if (createdThreadId != null) {
            onConversationCreated(createdThreadId)
            viewModel.clearCreatedThread()
        }
    }

    // Auto-create conversation for pre-selected user
    var autoCreateRequested by rememberSaveable(preSelectedUserId) { mutableStateOf(false) }
    LaunchedEffect(preSelectedUserId, uiState) {
        // Any non-Content state exits early. Because the effect is also keyed on uiState, it runs
        // again once Content arrives.
        val content = uiState as? NewMessageViewModel.UiState.Content ?: return@LaunchedEffect
        // Keyed on uiState, so this reruns on every state change. The saved flag allows one
        // createConversation per pre-selected user, even after createdThreadId is cleared.
        if (preSelectedUserId != null && !autoCreateRequested && !content.isCreatingThread && content.createdThreadId == null) {
            // The flag is set before the call. The call's own state change (isCreatingThread
            // turning true, then a created id) reruns this effect, and the flag stops a second
            // request. It is keyed on preSelectedUserId, so a different user gets a fresh flag.
            autoCreateRequested = true
            viewModel.createConversation(preSelectedUserId)
        }
    }

    // Snackbar
    val snackbarHostState = remember { SnackbarHostState() }
    // Null when there is nothing to show or when the state is not Content.
    val actionMessage = (uiState as? NewMessageViewModel.UiState.Content)?.actionMessage
    // showSnackbar suspends until the snackbar is dismissed, so clearMessage runs only afterwards.
    // If a different message arrives first, this effect is cancelled and relaunched with the new
    // text, and the old message's clear is skipped.
    LaunchedEffect(actionMessage) {
        if (actionMessage != null) {
            snackbarHostState.showSnackbar(actionMessage)
            viewModel.clearMessage()
        }
    }

    // Profile preview bottom sheet
    val profilePreview = (uiState as? NewMessageViewModel.UiState.Content)?.profilePreview
    // The sheet stays composed for as long as the state holds a preview; every callback below
    // dismisses it.
    if (profilePreview != null) {
        // Send message dismisses the sheet before creating the conversation. Add contact sends the
        // request first and then dismisses. View public page only dismisses. A profile click
        // dismisses and then hands the slug to the caller.
        UserProfileBottomSheet(
            user = profilePreview,
            onDismiss = { viewModel.dismissPreview() },
            onSendMessage = {
                viewModel.dismissPreview()
                viewModel.createConversation(profilePreview.id)
            },
            onAddContact = { viewModel.addContact(profilePreview.id); viewModel.dismissPreview() },
            onViewPublicPage = { viewModel.dismissPreview() },
            onProfileClick = { slug -> viewModel.dismissPreview(); onProfileClick(slug) },
        )
    }

    // The body animates only when the UiState subclass changes, because contentKey is the class.
    // Updates inside Content, such as typing or new results, recompose in place without a fade.
    // The fade-in takes 70 ms and the fade-out 35 ms.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.messaging_new_message), fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.5.sp) },
                navigationIcon = { NewMessageBackButton(onBack)() },
                actions = {
                    IconButton(onClick = { showHelp = true }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                            contentDescription = "Help",
                            modifier = Modifier.size(22.dp),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        AnimatedContent(
            targetState = uiState,
            contentKey = { it::class },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            transitionSpec = {
                (fadeIn(tween(70)) togetherWith fadeOut(tween(35)))
            },
            label = "newMessageState",
        ) { state ->
            NewMessageScreenContent(state, viewModel)
        }
    }

    // Loading overlay when creating thread
    val isCreating = (uiState as? NewMessageViewModel.UiState.Content)?.isCreatingThread == true
    // Emitted after the Scaffold, so it is drawn later. It appears only while the Content state
    // reports a thread being created, which covers both auto-create and manual create.
    if (isCreating) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Semi-transparent overlay
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.3f)),
            )
            // Centered over the scrim by the outer Box's contentAlignment. The scrim itself fills
            // the whole area at 30% alpha.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.messaging_creating_conversation),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

// ── Content ───────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NewMessageContent(
    content: NewMessageViewModel.UiState.Content,
    onSearch: (String) -> Unit,
    onClearSearch: () -> Unit,
    onFilterChange: (String) -> Unit,
    onUserPreview: (String) -> Unit,
    onCreateConversation: (String) -> Unit,
    onLoadNextPage: () -> Unit,
) {
    // The list state is remembered across recompositions, so the scroll position survives new
    // search results and pages.
    val listState = rememberLazyListState()
    // Results mode needs at least two characters: "a" still shows suggestions, while "ab" shows
    // search results.
    val showingResults = content.searchQuery.length >= 2

    // Pagination: load more when near end
    val isLoadingMore by rememberUpdatedState(content.isLoadingMore)
    // Recomputed whenever the list layout changes. The item count includes the search bar and
    // chips items. Example: with 20 items and item 17 last visible, 17 >= 20 - 3, so it is true
    // unless a page is already loading. An empty layout yields index 0, and a two-item list gives
    // 0 >= -1, which is true.
    val shouldLoadMore by remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= listState.layoutInfo.totalItemsCount - 3 && !isLoadingMore
        }
    }
    // Fires only when shouldLoadMore changes value, so a value that stays true asks for one page,
    // not many. A page is requested only in results mode, never for suggestions.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore && showingResults) onLoadNextPage()
    }

    // Every item has a stable key, so rows keep their identity when sections appear, disappear or
    // grow.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
    ) {
        // ── Search bar ───────────────────────────────────────────
        item(key = "search_bar") {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                // Each edit goes straight to onSearch; clearing goes to onClearSearch.
                M404Search(
                    value = content.searchQuery,
                    onValueChange = onSearch,
                    placeholder = stringResource(R.string.messaging_search_placeholder),
                    onClear = onClearSearch,
                )
            }
        }

        // ── Filter chips (always visible) ────────────────────────
        item(key = "filter_chips") {
            // The chips scroll horizontally, so all four stay reachable on narrow screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null filter counts as "all", so the All chip is selected until another filter
                // is chosen. Each chip sends its filter string: "all", "buyers", "vendors" or
                // "contacts".
                FilterChip(
                    selected = (content.searchFilter ?: "all") == "all",
                    onClick = { onFilterChange("all") },
                    label = { Text(stringResource(R.string.messaging_filter_all)) },
                )
                // The filter value "buyers" is shown with the clients label.
                FilterChip(
                    selected = (content.searchFilter ?: "all") == "buyers",
                    onClick = { onFilterChange("buyers") },
                    label = { Text(stringResource(R.string.messaging_filter_clients)) },
                )
                FilterChip(
                    selected = (content.searchFilter ?: "all") == "vendors",
                    onClick = { onFilterChange("vendors") },
                    label = { Text(stringResource(R.string.messaging_filter_vendors)) },
                )
                FilterChip(
                    selected = (content.searchFilter ?: "all") == "contacts",
                    onClick = { onFilterChange("contacts") },
                    label = { Text(stringResource(R.string.messaging_filter_my_contacts)) },
                )
            }
            // Placed inside the chips item, so the gap scrolls together with the chips.
            Spacer(Modifier.height(8.dp))
        }

        // Only one of the results or suggestions branches is emitted; the search bar and chips
        // stay in both.
        if (showingResults) {
            // ── Search results ────────────────────────────────────
            if (content.isSearching) {
                // While a search runs, this single item takes the place of the results list
                // entirely.
                item(key = "search_loading") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = stringResource(R.string.loading),
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            } else if (content.searchResults.isEmpty()) {
                // Shown only after a search finishes with nothing found. The second line shows the
                // minimum-characters hint.
                item(key = "search_empty") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(R.string.messaging_no_user_found),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(R.string.messaging_search_min_chars),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                val results = content.searchResults
                // Each row key is "search_" plus the user id. The prefix keeps these keys apart
                // from the suggestion keys.
                items(results.size, ItemKeyLookup({ _, user -> "search_${(user as UserSearchItem).id}" }, results), ItemTypeLookup(results)) {
                    // Result rows receive onUserPreview, so a tap asks for a preview rather than
                    // creating a conversation directly.
                    RecentUserItem(results, onUserPreview)(this, it)
                }
                // The footer appears only while another page loads, below the rows already shown.
                if (content.isLoadingMore) {
                    item(key = "load_more") { LoadingIndicator(modifier = Modifier.padding(16.dp)) }
                }
            }
        } else {
            // ── Suggestions (vendors first, then contacts) ───────
            if (content.suggestions.vendorsFromOrders.isNotEmpty()) {
                // The section header is emitted only when the vendor list is non-empty, so no
                // header is left without rows.
                item(key = "suggestions_vendors_header") {
                    Text(
                        text = stringResource(R.string.messaging_vendors_from_orders),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
                    )
                }
                val vendors = content.suggestions.vendorsFromOrders
                // The "sv_" prefix lets the same user appear in the vendor section and the
                // contacts section without a duplicate key.
                items(vendors.size, ItemKeyLookup({ _, user -> "sv_${(user as UserSearchItem).id}" }, vendors), ItemTypeLookup(vendors)) {
                    // Suggestion rows receive onCreateConversation instead of the preview
                    // callback.
                    RecentConversationItem(vendors, onCreateConversation)(this, it)
                }
            }

            // Online contacts follow the vendor section and are likewise skipped when empty.
            if (content.suggestions.onlineContacts.isNotEmpty()) {
                item(key = "suggestions_online_header") {
                    Text(
                        text = stringResource(R.string.messaging_online_contacts),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
                    )
                }
                val contacts = content.suggestions.onlineContacts
                // Keys use the "so_" prefix, which sets them apart from both "sv_" and "search_"
                // keys.
                items(contacts.size, ItemKeyLookup({ _, user -> "so_${(user as UserSearchItem).id}" }, contacts), ItemTypeLookup(contacts)) {
                    RecentConversationItem(contacts, onCreateConversation)(this, it)
                }
            }
        }
    }
}
