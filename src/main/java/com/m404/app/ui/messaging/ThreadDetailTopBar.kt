/*
 * Draws the top app bar for a message thread and picks one of two layouts from the view model's
 * content state. While messages are selected, it shows a selection title, a navigation icon and
 * actions. Otherwise, it shows the thread title, a back button, search, an overflow menu and help.
 * The caller owns every dialog and sheet visibility flag as a MutableState. This code only sets
 * those flags or passes them on, so their values outlive recomposition of this bar.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.m404.app.ui.components.HelpAction
import com.m404.app.ui.messaging.components.EncryptionLevel
import com.m404.shared.model.ThreadDto

/**
 * Takes the view model and the flags that open its sheets and dialogs, and the header menu's open
 * state lives in showHeaderMenu.
 */
@Composable
fun ThreadDetailTopBar(
    state: ThreadDetailViewModel.UiState,
    viewModel: ThreadDetailViewModel,
    showDeleteSelectedDialog: MutableState<Boolean>,
    isGroup: Boolean,
    thread: ThreadDto,
    encryptionLevel: EncryptionLevel,
    customBubbleColor: Color,
    showEncryptionSheet: MutableState<Boolean>,
    onNavigateBack: () -> Unit,
    showHeaderMenu: MutableState<Boolean>,
    onNavigateToGallery: (String) -> Unit,
    threadId: String,
    onNavigateToGroupSettings: (String) -> Unit,
    isChannel: Boolean,
    onShareToChat: (String, String) -> Unit,
    showPinnedSheet: MutableState<Boolean>,
    showSettingsSheet: MutableState<Boolean>,
    showColorPicker: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showHelp: MutableState<Boolean>,
) {
    // The cast has no check, so any UiState other than Content throws here; the bar must only be
    // composed once the thread content is loaded.
    val content = state as ThreadDetailViewModel.UiState.Content
    // Selection mode replaces the whole bar, so search, the menu and help are hidden while
    // messages are selected, and deleting only raises showDeleteSelectedDialog.
    if (content.isSelectionMode) {
        TopAppBar(
            title = {
                ThreadSelectionTitle(state)
            },
            navigationIcon = {
                ThreadSelectionNavigationIcon(viewModel)
            },
            actions = {
                ThreadSelectionActions(showDeleteSelectedDialog)
            },
        )
    } else {
        // The default bar's title gets the encryption level, the bubble colour and the encryption
        // sheet flag, so tapping the title area can open that sheet.
        TopAppBar(
            title = {
                ThreadDefaultTitle(
                    isGroup = isGroup,
                    thread = thread,
                    state = state,
                    encryptionLevel = encryptionLevel,
                    customBubbleColor = customBubbleColor,
                    showEncryptionSheet = showEncryptionSheet
                )
            },
            navigationIcon = {
                ThreadNavigationIcon(
                    onNavigateBack = onNavigateBack,
                )
            },
            actions = {
                IconButton(onClick = { viewModel.toggleSearch() }) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Search",
                    )
                }

                Box {
                    // Opening only flips the shared flag; the DropdownMenu below reads the same
                    // flag, and sharing the Box anchors the menu to this button.
                    IconButton(onClick = { showHeaderMenu.value = true }) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = "More options",
                        )
                    }
                    // Dismissing by tapping outside or pressing back clears the flag, which
                    // collapses the menu on the next recomposition.
                    DropdownMenu(
                        expanded = showHeaderMenu.value,
                        onDismissRequest = { showHeaderMenu.value = false },
                    ) {
                        // The menu content receives showHeaderMenu along with the other sheet and
                        // dialog flags, plus the thread id and navigation callbacks, so its items
                        // can open those views.
                        ThreadMenuContent(
                            viewModel = viewModel,
                            onNavigateToGallery = onNavigateToGallery,
                            threadId = threadId,
                            isGroup = isGroup,
                            onNavigateToGroupSettings = onNavigateToGroupSettings,
                            isChannel = isChannel,
                            onShareToChat = onShareToChat,
                            showHeaderMenu = showHeaderMenu,
                            showPinnedSheet = showPinnedSheet,
                            showSettingsSheet = showSettingsSheet,
                            showColorPicker = showColorPicker,
                            thread = thread,
                            showDeleteDialog = showDeleteDialog,
                        )
                    }
                }

                HelpAction(screenKey = "thread", onClick = { showHelp.value = true })
            }
        )
    }
}
