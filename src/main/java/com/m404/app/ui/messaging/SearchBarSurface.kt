/*
 * Draws the in-thread search bar: a search icon, a single-line borderless text field bound to the
 * current query, a match counter, and previous, next and clear buttons. Typing sends each new text
 * to the view model's performSearch, and the buttons call searchPrev, searchNext and clearSearch.
 * The shown query, results and index all come from the Content state passed in. The bar reflects
 * changes only when it is rebuilt with a newer state.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.m404.app.ui.theme.Spacing

internal class SearchBarSurface(
    private val state: ThreadDetailViewModel.UiState,
    private val viewModel: ThreadDetailViewModel,
) {

    @Composable
    fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
                Spacer(modifier = Modifier.width(Spacing.xs))
                // The state must be Content here, because any other UiState subtype makes this
                // cast throw ClassCastException.
                val content = state as ThreadDetailViewModel.UiState.Content
                TextField(
                    value = content.searchQuery,
                    onValueChange = { viewModel.performSearch(it) },
                    modifier = Modifier.weight(1f),
                    textStyle = MaterialTheme.typography.bodySmall,
                    placeholder = { SearchPlaceholder() },
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
                    singleLine = true,
                )
                // The counter appears only once there is a query or some results, so an empty bar
                // shows just the field and buttons.
                if (content.searchResults.isNotEmpty() || content.searchQuery.length > 0) {
                    // searchIndex is zero-based, so index 2 of 5 results shows "3/5". A query with
                    // no matches shows "0/0".
                    Text(
                        text = if (content.searchResults.isEmpty()) "0/0"
                        else "${content.searchIndex + 1}/${content.searchResults.size}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
                // Previous and next are disabled when there are no results, since there is nothing
                // to step through. The clear button stays enabled.
                val hasResults = content.searchResults.isNotEmpty()
                IconButton(
                    onClick = { viewModel.searchPrev() },
                    enabled = hasResults,
                    modifier = Modifier.size(32.dp),
                ) {
                    SearchPrevIcon()
                }
                IconButton(
                    onClick = { viewModel.searchNext() },
                    enabled = hasResults,
                    modifier = Modifier.size(32.dp),
                ) {
                    SearchNextIcon()
                }
                IconButton(
                    onClick = { viewModel.clearSearch() },
                    modifier = Modifier.size(32.dp),
                ) {
                    ClearSearchIcon()
                }
            }
        }
    }
}
