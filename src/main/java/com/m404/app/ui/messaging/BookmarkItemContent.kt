/*
 * Renders one bookmark as a tappable row in a lazy list, pairing each bookmark with its thread
 * from the view model's content state. The caller builds one instance from the bookmark list, the
 * UI state and the view model, then calls it per list index. The row shows the thread title, an
 * optional note and a shortened creation time. Its arrow button hands the bookmark back to the
 * view model.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.BookmarkDto

@Suppress("NestedLambdaShadowedImplicitParameter", "UNUSED_PARAMETER")
internal class BookmarkItemContent(
    private val items: List<BookmarkDto>,
    private val state: UnifiedListViewModel.UiState,
    private val viewModel: UnifiedListViewModel,
){
    
    /**
     * Composable body for the row at the given index. It reads everything it needs from the
     * constructor's list and state, so it must be called with an index within the bookmark list.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    )  {
            // The index must be valid for items or the lookup throws. The state must be the
            // Content variant, or the cast below fails.
            val bookmark = this.items[index]
            // The bookmarked thread supplies the title; fall back to a generic label.
            val thread = (this.state as UnifiedListViewModel.UiState.Content).items.firstOrNull { it.id == bookmark.threadId }
            val threadTitle = thread?.title ?: thread?.otherParticipant?.username
                ?: stringResource(R.string.messaging_conversation)
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(Sizes.bubbleCornerRadiusSmall),
                        ).padding(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all width left over after the icon button, so
                // the button stays at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                            text = threadTitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // The note line is left out entirely when the note is null.
                    bookmark.note?.let {
                            Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Keeps only the first ten characters of the timestamp string; shorter strings
                    // are shown whole.
                    Text(
                            text = bookmark.createdAt.take(10),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
                // Tapping passes the whole bookmark to the view model's openBookmark.
                IconButton(onClick = { this@BookmarkItemContent.viewModel.openBookmark(bookmark) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            }
    }


}
