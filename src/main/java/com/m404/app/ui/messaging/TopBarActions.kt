/*
 * Lays out the messaging top bar's action row with settings, bookmarks, contacts and help buttons
 * in that order. Settings and contacts forward straight to caller callbacks, while bookmarks and
 * help write to the MutableState flags passed in, and bookmarks also asks the view model to load
 * its list.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

@Composable
internal fun RowScope.TopBarActions(
    onMessagingSettings: () -> Unit,
    viewModel: UnifiedListViewModel,
    onContactsClick: () -> Unit,
    showBookmarksState: MutableState<Boolean>,
    showHelpState: MutableState<Boolean>
) {
    IconButton(onClick = onMessagingSettings) {
        Icon(Icons.Default.Settings, contentDescription = null)
    }
    // Keyed on viewModel, so a new view model gets a fresh lambda; showBookmarksState is not a
    // key, so the lambda keeps the state object it first captured.
    val onBookmarksClick = remember(viewModel) { { loadBookmarksAndShow(viewModel, showBookmarksState) } }
    IconButton(onClick = onBookmarksClick) {
        Icon(Icons.Default.Bookmarks, contentDescription = null)
    }
    IconButton(onClick = onContactsClick) {
        Icon(Icons.Default.Contacts, contentDescription = null)
    }
    // Remembered with no keys, so this lambda keeps the first showHelpState it captured.
    val onHelpClick = remember { { showHelpState.value = true } }
    HelpAction("messages", onHelpClick)
}

/**
 * The visibility flag is set before loadBookmarks is called, so it is already true even if that
 * call throws.
 */
private fun loadBookmarksAndShow(viewModel: UnifiedListViewModel, showBookmarksState: MutableState<Boolean>) {
    showBookmarksState.value = true
    viewModel.loadBookmarks()
}
