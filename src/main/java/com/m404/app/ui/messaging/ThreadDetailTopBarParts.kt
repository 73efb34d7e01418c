/*
 * Supplies the slot composables that the thread top bar fills in. In selection mode the title
 * counts the selected messages, the close button leaves selection mode in the view model, and the
 * delete action only raises a dialog flag. Outside selection mode, thin wrappers build the header,
 * back button and menu helper objects from their arguments and invoke them at once, adding no
 * logic of their own.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.messaging.components.EncryptionLevel
import com.m404.shared.model.ThreadDto

// The slots of ThreadDetailTopBar: the selection bar's own, and the names under which the bar
// calls the header ([ThreadDetailHeaderContent]), back button and menu pieces.

@Composable
internal fun ThreadSelectionTitle(state: ThreadDetailViewModel.UiState) {
    // The cast expects the Content state and throws for Loading or Error, so this title may only
    // be shown once the thread has loaded.
    Text(stringResource(R.string.thread_selected_count, (state as ThreadDetailViewModel.UiState.Content).selectedMessageIds.size))
}

@Composable
internal fun ThreadSelectionNavigationIcon(viewModel: ThreadDetailViewModel) {
    // exitSelectionMode clears the selected ids as well as the mode flag.
    IconButton(onClick = { viewModel.exitSelectionMode() }) {
        Icon(Icons.Filled.Close, contentDescription = null)
    }
}

@Composable
internal fun ThreadSelectionActions(showDeleteSelectedDialog: MutableState<Boolean>) {
    // Only raises the flag that shows the delete-selected dialog; nothing is deleted here.
    IconButton(onClick = { showDeleteSelectedDialog.value = true }) {
        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.thread_delete_messages))
    }
}

/**
 * Builds a new header object on each recomposition and invokes it at once, passing every argument
 * through unchanged.
 */
@Composable
internal fun ThreadDefaultTitle(
    isGroup: Boolean,
    thread: ThreadDto,
    state: ThreadDetailViewModel.UiState,
    encryptionLevel: EncryptionLevel?,
    customBubbleColor: Color?,
    showEncryptionSheet: MutableState<Boolean>,
) = ThreadDetailHeaderContent(isGroup, thread, state, encryptionLevel, customBubbleColor, showEncryptionSheet).invoke()

/**
 * The back button object is built and invoked in one expression, so the navigation slot gets only
 * the button it draws.
 */
@Composable
internal fun ThreadNavigationIcon(onNavigateBack: () -> Unit) = ThreadDetailBackButtonLambda(onNavigateBack)()

/**
 * with(...) makes the new menu object the receiver of invoke(), while this function's ColumnScope
 * stays in scope, so the items it emits are placed in the caller's column.
 */
@Composable
internal fun ColumnScope.ThreadMenuContent(
    viewModel: ThreadDetailViewModel,
    onNavigateToGallery: ((String) -> Unit)?,
    threadId: String,
    isGroup: Boolean,
    onNavigateToGroupSettings: ((String) -> Unit)?,
    isChannel: Boolean,
    onShareToChat: ((String, String) -> Unit)?,
    showHeaderMenu: MutableState<Boolean>,
    showPinnedSheet: MutableState<Boolean>,
    showSettingsSheet: MutableState<Boolean>,
    showColorPicker: MutableState<Boolean>,
    thread: ThreadDto,
    showDeleteDialog: MutableState<Boolean>,
) = with(
    ThreadDetailMenuContent(
        viewModel, onNavigateToGallery, threadId, isGroup, onNavigateToGroupSettings, isChannel, onShareToChat,
        showHeaderMenu, showPinnedSheet, showSettingsSheet, showColorPicker, thread, showDeleteDialog,
    )
) { invoke() }
