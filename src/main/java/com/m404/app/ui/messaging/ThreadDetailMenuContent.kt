/*
 * Builds the thread header's dropdown items, and every click first closes the menu by clearing
 * showHeaderMenu. Each item then either sets one of the caller-owned MutableState flags or calls a
 * navigation callback with threadId. Those flags are shared with the screen, so setting one here
 * opens the pinned sheet, settings sheet, color picker or delete dialog there. Items for optional
 * callbacks are hidden, or do nothing beyond closing the menu, when the callback is null.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.shared.model.ThreadDto

internal class ThreadDetailMenuContent(
    private val viewModel: ThreadDetailViewModel,
    private val onNavigateToGallery: ((String) -> Unit)?,
    private val threadId: String,
    private val isGroup: Boolean,
    private val onNavigateToGroupSettings: ((String) -> Unit)?,
    private val isChannel: Boolean,
    private val onShareToChat: ((String, String) -> Unit)?,
    private val showHeaderMenu: MutableState<Boolean>,
    private val showPinnedSheet: MutableState<Boolean>,
    private val showSettingsSheet: MutableState<Boolean>,
    private val showColorPicker: MutableState<Boolean>,
    private val thread: ThreadDto,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Sets the pinned-sheet flag and asks the view model to load pinned messages in the same
        // click.
        DropdownMenuItem(
            text = ComposableSingletonsThreadDetailScreenKt.lambda9,
            onClick = { showHeaderMenu.value = false; showPinnedSheet.value = true; viewModel.loadPinnedMessages() },
            leadingIcon = ComposableSingletonsThreadDetailScreenKt.lambda10,
        )
        // Always shown, so when onNavigateToGallery is null this click only closes the menu.
        DropdownMenuItem(
            text = ComposableSingletonsThreadDetailScreenKt.lambda11,
            onClick = { showHeaderMenu.value = false; onNavigateToGallery?.invoke(threadId) },
            leadingIcon = ComposableSingletonsThreadDetailScreenKt.lambda12,
        )
        // Shown only for groups that have a settings callback; the null check also lets the
        // callback be called directly below.
        if (isGroup && onNavigateToGroupSettings != null) {
            DropdownMenuItem(
                text = ComposableSingletonsThreadDetailScreenKt.lambda13,
                onClick = { showHeaderMenu.value = false; onNavigateToGroupSettings(threadId) },
                leadingIcon = ComposableSingletonsThreadDetailScreenKt.lambda14,
            )
        }
        // Needs a group or channel plus a callback. A thread flagged as both is shared as
        // "channel", since isChannel is tested first.
        if ((isGroup || isChannel) && onShareToChat != null) {
            DropdownMenuItem(
                text = ComposableSingletonsThreadDetailScreenKt.lambda15,
                onClick = { showHeaderMenu.value = false; onShareToChat(if (isChannel) "channel" else "group", threadId) },
                leadingIcon = ComposableSingletonsThreadDetailScreenKt.lambda16,
            )
        }

        HorizontalDivider()

        DropdownMenuItem(
            text = ComposableSingletonsThreadDetailScreenKt.lambda17,
            onClick = { showHeaderMenu.value = false; showSettingsSheet.value = true },
            leadingIcon = ComposableSingletonsThreadDetailScreenKt.lambda18,
        )
        DropdownMenuItem(
            text = ComposableSingletonsThreadDetailScreenKt.lambda19,
            onClick = { showHeaderMenu.value = false; showColorPicker.value = true },
            leadingIcon = ComposableSingletonsThreadDetailScreenKt.lambda20,
        )

        HorizontalDivider()

        // The label is built per thread, and the click only raises showDeleteDialog, so leaving or
        // deleting is not done here.
        DropdownMenuItem(
            text = { ThreadDetailLeaveLabelLambda(isGroup, thread)() },
            onClick = { showHeaderMenu.value = false; showDeleteDialog.value = true },
            leadingIcon = ComposableSingletonsThreadDetailScreenKt.lambda21,
        )
    }
}
