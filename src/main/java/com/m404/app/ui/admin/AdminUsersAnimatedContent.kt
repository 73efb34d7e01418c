/*
 * Renders the admin user list screen for whichever UiState the view model holds: a skeleton while
 * loading, an error view, an empty-state message, or a refreshable list. The list holds a header,
 * one animated row per user and, while pages remain, a load-more row. User actions go back through
 * the view model's load and refresh methods and the onUserClick callback.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

@Composable
internal fun AdminUsersAnimatedContentBody(
    s: AdminUsersViewModel.UiState,
    viewModel: AdminUsersViewModel,
    onUserClick: (String) -> Unit,
) {
    // Retry from the error view calls load, while pull-to-refresh in the Content branch calls
    // refresh, so the two recovery paths use different view model methods.
    when (s) {
        is AdminUsersViewModel.UiState.Loading -> SkeletonListScreen(Modifier, false)
        is AdminUsersViewModel.UiState.Error -> ApiErrorView(s.message, { viewModel.load() })
        is AdminUsersViewModel.UiState.Empty ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyStateView(
                    icon = Icons.Filled.People,
                    title = stringResource(R.string.admin_users_empty_title),
                    subtitle = stringResource(R.string.admin_users_empty_subtitle),
                )
            }
        is AdminUsersViewModel.UiState.Content -> {
            // The refresh indicator follows s.isRefreshing, so the current list stays on screen
            // beneath it during a refresh.
            PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The header sits inside the LazyColumn, so it scrolls away with the rows.
                    item { AdminUsersListHeader(s) }
                    // Keying rows by id lets Compose keep each row's state when users are added,
                    // removed or reordered.
                    itemsIndexed(s.users, key = { _, u -> u.id }) { index, user ->
                        AnimatedListItem(index = index) {
                            AdminUserListItemContent(user, onUserClick)
                        }
                    }
                    // Offer loading more only while further pages remain
                    if (s.pagination.currentPage < s.pagination.lastPage) {
                        // With currentPage 2 and lastPage 3 this row is shown; at 3 of 3 it is
                        // left out.
                        item { AdminUsersLoadMore(s, viewModel) }
                    }
                }
            }
        }
    }
}
