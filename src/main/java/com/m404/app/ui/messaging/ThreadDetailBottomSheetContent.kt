/*
 * Builds the action sheet shown for one message in a thread: a tinted preview of the message, a
 * horizontally scrolling row of reaction emojis, then a column of text buttons. Which buttons
 * appear depends on the message's deleted flag, its text, its media id and whether it is the
 * user's own (isOwn). Each action either calls the view model or writes one of the MutableState
 * holders passed in by the caller. Every action then sets contextMessage to null, so the caller's
 * open-sheet state is cleared after any choice.
 */
package com.m404.app.ui.messaging

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

internal class ThreadDetailBottomSheetContent(
    private val viewModel: ThreadDetailViewModel,
    private val message: DisplayMessage,
    private val context: Context,
    private val isOwn: Boolean,
    private val contextMessage: MutableState<DisplayMessage?>,
    private val forwardingMessage: MutableState<DisplayMessage?>,
    private val showForwardPicker: MutableState<Boolean>,
    private val deleteMessageId: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(Spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The half-alpha surfaceVariant background marks the preview apart from the sheet
            // behind it while reusing the normal bubble rendering.
            Surface(
                shape = RoundedCornerShape(Sizes.bubbleCornerRadiusSmall),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            ) {
                BubbleContent(message)
            }

            Spacer(Modifier.height(Spacing.md))
            Text(
                stringResource(R.string.thread_react),
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(Spacing.sm))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // Each REACTION_EMOJIS entry is destructured into a pair. The token goes to the
                // view model, and the display string is only drawn, so the two can differ.
                REACTION_EMOJIS.forEach { (token, display) ->
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable {
                                // toggleReaction runs before the sheet state is cleared, so the
                                // call still gets this message's id even though the sheet closes
                                // in the same click.
                                viewModel.toggleReaction(message.id, token)
                                contextMessage.value = null
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(display, fontSize = 22.sp)
                    }
                }
            }

            Spacer(Modifier.height(Spacing.md))
            HorizontalDivider()
            Spacer(Modifier.height(Spacing.sm))
            TextButton(
                onClick = {
                    viewModel.setReplyingTo(message)
                    contextMessage.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(Spacing.sm, Spacing.sm)
            ) { ReplyLabel() }

            // Copy needs real text, so a deleted message, null content or whitespace-only content
            // such as "  " hides the button.
            if (!message.isDeleted && !message.content.isNullOrBlank()) {
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                TextButton(
                    onClick = {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("message", message.content))
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            Toast.makeText(context, context.getString(R.string.thread_text_copied), Toast.LENGTH_SHORT).show()
                        }
                        contextMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(Spacing.sm, Spacing.sm)
                ) { CopyLabel() }
            }

            // Editing is limited to the user's own, non-deleted, text-only messages. Any message
            // carrying a mediaId is excluded even if it also has text.
            if (isOwn && message.mediaId == null && !message.isDeleted) {
                TextButton(
                    onClick = {
                        viewModel.setEditing(message)
                        contextMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(Spacing.sm, Spacing.sm)
                ) { EditLabel() }
            }

            // Pin is offered for every message, deleted ones included. The current isPinned flag
            // picks between unpin and pin, so one button toggles the state.
            TextButton(
                onClick = {
                    if (message.isPinned) viewModel.unpinMessage(message.id)
                    else viewModel.pinMessage(message.id)
                    contextMessage.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(Spacing.sm, Spacing.sm)
            ) { PinActionContent(message) }

            // This check is looser than the copy check: it only requires non-null content, so a
            // message whose content is "" can be forwarded but not copied.
            if (!message.isDeleted && message.content != null) {
                // forwardingMessage and showForwardPicker are both set before loadForwardThreads
                // is called, so whatever reads them has the message and the visibility flag
                // together.
                TextButton(
                    onClick = {
                        forwardingMessage.value = message
                        showForwardPicker.value = true
                        viewModel.loadForwardThreads()
                        contextMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(Spacing.sm, Spacing.sm)
                ) { ForwardLabel() }
            }

            // Bookmarking is hidden for deleted messages but does not depend on ownership or
            // content.
            if (!message.isDeleted) {
                TextButton(
                    onClick = {
                        viewModel.addBookmark(message.id)
                        contextMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(Spacing.sm, Spacing.sm)
                ) { BookmarkLabel() }
            }

            // Selection mode is always offered and starts with this message's id as the first
            // selected item.
            TextButton(
                onClick = {
                    viewModel.enterSelectionMode(message.id)
                    contextMessage.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(Spacing.sm, Spacing.sm)
            ) { SelectLabel() }

            // This divider uses the same condition as the delete button below, so the separator is
            // drawn only when a delete action follows it.
            if (isOwn && !message.isDeleted) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.12f)
                )
            }

            if (isOwn && !message.isDeleted) {
                val deleteButtonColors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                )
                // Delete does not call the view model. It stores the id in deleteMessageId and
                // leaves any further handling to whatever observes that state.
                TextButton(
                    onClick = {
                        deleteMessageId.value = message.id
                        contextMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = deleteButtonColors,
                    contentPadding = PaddingValues(Spacing.sm, Spacing.sm)
                ) { DeleteLabel() }
            }
            // Extra bottom space keeps the last button clear of the sheet's lower edge.
            Spacer(Modifier.height(Spacing.xxl))
        }
    }
}
