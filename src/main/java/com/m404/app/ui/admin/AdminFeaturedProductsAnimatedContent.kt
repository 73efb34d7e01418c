/*
 * Renders the admin featured-products screen for one UiState by picking one of four views: a
 * skeleton list, an error view with retry, a centred empty message, or a pull-to-refresh list.
 * User actions go back to the view model: retry calls load() and pulling down calls refresh(). The
 * Content state's isRefreshing flag drives the refresh indicator.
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
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.admin.AdminFeaturedProductsViewModel.UiState
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

internal class AdminFeaturedProductsAnimatedContent(private val viewModel: AdminFeaturedProductsViewModel) {

	@Composable
	operator fun invoke(scope: AnimatedContentScope, s: UiState) {
		when (s) {
			is UiState.Loading -> SkeletonListScreen(Modifier, false)
			is UiState.Error -> ApiErrorView(s.message, { viewModel.load() })
			is UiState.Empty -> Box(Modifier.fillMaxSize(), Alignment.Center) {
				EmptyStateView(Icons.Filled.Stars, stringResource(R.string.admin_featured_empty_title), subtitle = stringResource(R.string.admin_featured_empty_subtitle))
			}
			is UiState.Content -> {
				PullToRefreshBox(s.isRefreshing, { viewModel.refresh() }, Modifier.fillMaxSize()) {
					LazyColumn(
						Modifier.fillMaxSize(),
						verticalArrangement = Arrangement.spacedBy(8.dp),
						contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 16.dp)
					) {
						// The header is the first lazy item, so product rows sit one position
						// below it, but their index i still starts at zero.
						item { FeaturedProductsListHeader(s) }
						// Keys come from product ids, so ids must be unique within the list,
						// because LazyColumn throws on duplicate keys. Stable keys also let rows
						// keep their state when the order changes.
						itemsIndexed(s.products, key = { _, it -> it.id }) { i, p ->
							AnimatedListItem(i) {
								FeaturedProductListItem(p, i, s, viewModel)
							}
						}
					}
				}
			}
		}
	}
}
