/*
 * Shows the user's muted conversations and lets each one be unmuted. On entry the screen asks the
 * view model to load, then renders whichever state it emits: a spinner while loading, an error
 * view, or a pull-to-refresh list. Snackbar messages come from a separate stream on the same view
 * model and are shown one by one. The list, refresh and unmute actions all go back through that
 * single model instance.
 */
package com.m404.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.messaging.threadDisplayName
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/**
 * Screen listing muted conversations, with pull-to-refresh and snackbar
 * messages from the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MutedConversationsScreen(
    onBack: () -> Unit,
    model: MutedConversationsViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.load() }
    // Each new state emission recomposes the screen and picks the branch below.
    val uiState by model.state.collectAsState()
    // Remembered so the same host survives recompositions and queued messages are kept.
    val snackbarHostState = remember { SnackbarHostState() }
    // The collection runs as long as the screen stays composed. showSnackbar suspends until the
    // current message is dismissed, so messages are shown one after another.
    LaunchedEffect(Unit) {
        model.snackbar.collect { msg -> snackbarHostState.showSnackbar(msg) }
    }

    // The Scaffold's inner padding is applied in every branch so content stays clear of the top
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { MutedConversationsTitle() },
                navigationIcon = { BackIconContent(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when (val state = uiState) {
            is MutedConversationsViewModel.UiState.Loading -> {
                // Fills the remaining space so the spinner sits in the centre.
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp))
                }
            }
            is MutedConversationsViewModel.UiState.Error -> {
                // Not full size, so the error view sits at the top left under the bar.
                Box(
                    Modifier.padding(padding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ApiErrorView(state.message)
                }
            }
            is MutedConversationsViewModel.UiState.Content -> {
                // The refresh indicator follows isRefreshing from the state, and a pull calls
                // refresh on the model.
                PullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = { model.refresh() },
                    modifier = Modifier.fillMaxSize().padding(padding),
                ) {
                    // The model is passed down so each row's button can call unmute.
                    MutedConversationsContent(state = state, model = model)
                }
            }
        }
    }
}

@Composable
private fun MutedConversationsTitle() {
    // The title text comes from a string resource.
    Text(stringResource(R.string.notif_muted_conversations))
}

/** The muted threads, each with its mute's end (none: until unmuted) and an unmute button. */
@Composable
private fun MutedConversationsContent(
    state: MutedConversationsViewModel.UiState.Content,
    model: MutedConversationsViewModel,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // An empty list shows a single placeholder row, since items adds nothing for an empty
        // list.
        if (state.mutedThreads.isEmpty()) {
            item { Text(stringResource(R.string.notif_no_muted_conversations), modifier = Modifier.padding(16.dp)) }
        }
        // Ids key the rows, so each id must be unique; LazyColumn rejects duplicate keys. A null
        // mutedUntil leaves out the supporting line entirely.
        items(state.mutedThreads, key = { it.id }) { thread ->
            ListItem(
                headlineContent = { Text(threadDisplayName(thread)) },
                supportingContent = thread.mutedUntil?.let { { Text(stringResource(R.string.notif_muted_until, it)) } },
                trailingContent = {
                    TextButton(onClick = { model.unmute(thread.id) }) { Text(stringResource(R.string.notif_unmute)) }
                },
            )
        }
    }
}
