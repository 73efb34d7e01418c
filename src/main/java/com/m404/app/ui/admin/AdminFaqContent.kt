/*
 * Draws the admin FAQ screen from the view model's UI state: a skeleton while loading, an error
 * view whose retry calls load, or a refreshable list. In the content state the items are narrowed
 * to the selected category and shown below an optional category filter row. Edit and delete are
 * passed out to the caller; delete only stores the item's id in showDeleteDialog.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen

/** Admin FAQ list. */
internal class AdminFaqContent(
    private val vm: AdminFaqListViewModel,
    private val onEditItem: (String) -> Unit,
    private val showDeleteDialog: MutableState<String?>,
) {
    /**
     * Declared as an extension on AnimatedContentScope, so it can only be called inside an
     * AnimatedContent content block.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun AnimatedContentScope.invoke(s: AdminFaqListViewModel.UiState) {
        when (s) {
            is AdminFaqListViewModel.UiState.Loading -> SkeletonListScreen(showHeader = false)
            is AdminFaqListViewModel.UiState.Error ->
                ApiErrorView(message = s.message, onRetry = vm::load)

            is AdminFaqListViewModel.UiState.Content -> {
                // A null selectedCategory shows every item; with "Billing" selected, only items
                // whose category equals "Billing" remain.
                val displayed = s.selectedCategory?.let { cat ->
                    s.items.filter { it.category == cat }
                } ?: s.items

                // The spinner follows the state's isRefreshing flag, and a swipe calls refresh
                // rather than load.
                PullToRefreshBox(
                    isRefreshing = s.isRefreshing,
                    onRefresh = vm::refresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The filter row sits above the empty message, so the category can still
                        // be changed when the filter matches nothing.
                        if (s.categories.isNotEmpty()) {
                            item { categoryFilterRow(s, vm) }
                        }

                        if (displayed.isEmpty()) {
                            item { adminFaqEmptyContent() }
                        } else {
                            // Keys must be unique item ids; Compose throws on duplicate keys in a
                            // lazy list.
                            itemsIndexed(displayed, key = { _, item -> item.id }) { idx, item ->
                                AnimatedListItem(index = idx) {
                                    FaqItemCard(
                                        item = item,
                                        onEdit = { onEditItem(item.id) },
                                        onDelete = { showDeleteDialog.value = item.id },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
