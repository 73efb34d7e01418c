/*
 * Renders the bookmarks sheet from the view model's UI state: a title, then one of a loading
 * spinner, an empty-state message or a fixed-height list of bookmark rows, then bottom padding.
 * Each row pairs the bookmark content with a delete button whose tap goes to RemoveBookmarkAction
 * with the model and that row's bookmark. Every branch casts state to UiState.Content, so callers
 * must only build this when the state is Content, or a ClassCastException is thrown.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.shared.model.BookmarkDto
import com.m404.app.ui.theme.Spacing

/**
 * Content inside the bookmarks modal bottom sheet.
 */
internal class BookmarksSheetContent(
  private val state: UnifiedListViewModel.UiState,
  private val model: UnifiedListViewModel,
) {
  /**
   * As a ColumnScope extension operator it can only be called inside a column's content, but it
   * does not use the receiver and emits its own padded Column instead.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    Column(
      modifier = Modifier.padding(Spacing.lg),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = stringResource(R.string.messaging_bookmarks),
        style = MaterialTheme.typography.titleMedium,
      )

      Spacer(modifier = Modifier.height(Spacing.md))

      // Branch order matters: loading is checked first, so the spinner replaces even a non-empty
      // list, and the empty message shows only once loading is false.
      when {
        (state as UnifiedListViewModel.UiState.Content).isLoadingBookmarks -> {
          Box(
            modifier = Modifier.fillMaxWidth().padding(Spacing.xxl),
            contentAlignment = Alignment.Center,
          ) {
            CircularProgressIndicator()
          }
        }
        (state as UnifiedListViewModel.UiState.Content).bookmarks.isEmpty() -> {
          Text(
            text = stringResource(R.string.messaging_no_bookmarks),
            modifier = Modifier.padding(vertical = Spacing.xl),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
        else -> {
          // The fixed 400.dp height gives the lazy list a bounded height inside the sheet's
          // column; longer lists scroll within it.
          LazyColumn(
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            modifier = Modifier.height(400.dp),
          ) {
            val bookmarks = (state as UnifiedListViewModel.UiState.Content).bookmarks
            // Keys are bookmark ids, so the non-null assertion below throws if an id comes back
            // null, and two bookmarks sharing an id would give LazyColumn duplicate keys, which it
            // rejects.
            val keyOf = BookmarkItemKeyLambda({ (it as BookmarkDto).id }, bookmarks)
            items(
              count = bookmarks.size,
              key = { keyOf(it)!! },
              contentType = BookmarkItemContentTypeLambda(BookmarkItemNullLambda, bookmarks),
            ) { index ->
              val scope = this
              // The bookmark's conversation, note and date with the arrow that opens it, then its delete button.
              Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the bookmark content all width left after the delete button;
                // scope is the item scope, passed on along with the row index.
                Box(modifier = Modifier.weight(1f)) { BookmarkItemContent(bookmarks, state, model)(scope, index) }
                // The bookmark is looked up by index when the row composes, so the delete action
                // always targets the bookmark shown in that row.
                IconButton(onClick = RemoveBookmarkAction(model, bookmarks[index])) {
                  Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.messaging_delete))
                }
              }
            }
          }
        }
      }

      Spacer(modifier = Modifier.height(Spacing.xxl))
    }
  }
}
