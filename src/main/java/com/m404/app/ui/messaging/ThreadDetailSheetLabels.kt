/*
 * Builds the rows of the message actions sheet and the preview of the message the sheet acts on.
 * Every action label goes through one private helper that puts an icon, a small gap and the
 * action's name into the caller's row. The pin row takes both its icon and its text from the
 * message's pinned flag, so it always offers the opposite of the current state. BubbleContent
 * shows the sender and at most three lines of text.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.m404.app.R
import com.m404.app.ui.theme.Spacing

/** The labels of the message actions sheet ([ThreadDetailBottomSheetContent]): an icon and the action's name. */
@Composable
private fun RowScope.ActionLabel(icon: ImageVector, text: String) {
    // The icon has a null content description, so the text that follows is the only thing that
    // names the action.
    Icon(icon, contentDescription = null)
    Spacer(Modifier.width(Spacing.sm))
    // weight(1f) gives the name whatever width the row has left after the icon and spacer, so
    // anything the caller adds after the label is pushed to the row's end.
    Text(text, modifier = Modifier.weight(1f))
}

/**
 * Each label is a RowScope extension, so it can only be called inside a Row; each one fixes an
 * icon and a string resource.
 */
@Composable internal fun RowScope.ReplyLabel() = ActionLabel(Icons.AutoMirrored.Filled.Reply, stringResource(R.string.thread_reply))
@Composable internal fun RowScope.CopyLabel() = ActionLabel(Icons.Filled.ContentCopy, stringResource(R.string.thread_copy_text))
@Composable internal fun RowScope.EditLabel() = ActionLabel(Icons.Filled.Edit, stringResource(R.string.edit))
@Composable internal fun RowScope.ForwardLabel() = ActionLabel(Icons.AutoMirrored.Filled.Forward, stringResource(R.string.thread_forward))
@Composable internal fun RowScope.BookmarkLabel() = ActionLabel(Icons.Filled.Bookmark, stringResource(R.string.messaging_bookmarks))
@Composable internal fun RowScope.SelectLabel() = ActionLabel(Icons.Filled.CheckCircle, stringResource(R.string.thread_select))
@Composable internal fun RowScope.DeleteLabel() = ActionLabel(Icons.Filled.Delete, stringResource(R.string.thread_delete_message))

/** Pin or unpin, as the message's current state allows. */
@Composable
internal fun RowScope.PinActionContent(message: DisplayMessage) = ActionLabel(
    if (message.isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
    stringResource(if (message.isPinned) R.string.messaging_unpin else R.string.messaging_pin),
)

/** The message the sheet acts on, as a short preview: its sender and text. */
@Composable
internal fun BubbleContent(message: DisplayMessage) {
    // The preview only reads the message and offers no actions.
    Column(modifier = Modifier.padding(Spacing.sm)) {
        Text(message.senderUsername, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        // A deleted message shows the deleted placeholder instead of its content, and null content
        // shows as empty text; longer text is cut after three lines with an ellipsis.
        Text(
            if (message.isDeleted) stringResource(R.string.thread_message_deleted) else message.content.orEmpty(),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
