/*
 * Shows the admin shop list screen by turning the view model's UI state into a loading skeleton,
 * an error view with retry, a centred empty placeholder, or a pull-to-refresh list. In the Content
 * state, the list holds a header, one animated row per shop and, while later pages remain, a
 * load-more item that gets both the state and the view model.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.ExperimentalMaterial3Api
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

/**
 * The AnimatedContentScope receiver means this can only be called from inside an AnimatedContent
 * content block.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedContentScope.AdminShopsAnimatedContent(
    s: AdminShopsViewModel.UiState,
    viewModel: AdminShopsViewModel,
    onShopClick: (String) -> Unit,
) {
    // Retry after an error calls load, while the pull gesture in Content calls refresh. The
    // refresh spinner follows s.isRefreshing, so it stays visible only while the view model
    // reports a refresh.
    when (s) {
        is AdminShopsViewModel.UiState.Loading -> SkeletonListScreen(Modifier, false)
        is AdminShopsViewModel.UiState.Error -> ApiErrorView(s.message, { viewModel.load() })
        is AdminShopsViewModel.UiState.Empty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            EmptyStateView(
                icon = Icons.Filled.Store,
                title = stringResource(R.string.admin_shops_empty_title),
                subtitle = stringResource(R.string.admin_shops_empty_subtitle),
            )
        }
        is AdminShopsViewModel.UiState.Content -> PullToRefreshBox(
            isRefreshing = s.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The header is an ordinary lazy item, so it scrolls away with the rows.
                item { ShopsListHeader(s) }
                // Rows are keyed by shop id so each row keeps its identity when the list changes,
                // and LazyColumn requires these keys to be unique.
                itemsIndexed(s.shops, key = { _, it -> it.id }) { index, shop ->
                    AnimatedListItem(index) {
                        ShopRow(shop, onShopClick)
                    }
                }
                // The load-more item appears only before the last page. For example, at page 2 of
                // 3 it is shown, and at page 3 of 3 it is hidden.
                if (s.pagination.currentPage < s.pagination.lastPage) {
                    item { ShopsLoadMoreItem(s, viewModel) }
                }
            }
        }
    }
}
