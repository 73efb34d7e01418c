/*
 * Shows the public shop list as a screen that animates between a skeleton while loading, an error
 * view with retry, and the loaded content. The view model is asked to load when the screen enters
 * composition, and its state flow drives everything after that. Content holds the shops gathered
 * so far, plus flags for pull-to-refresh and for a page being appended. Reaching the last card
 * asks the view model for the next page while pagination still reports more. Tapping a card passes
 * the shop's slug to the caller.
 */
package com.m404.app.ui.shops

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

/** The public shops, page by page: the last card shown asks for the next page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopListScreen(
    onBack: () -> Unit,
    onShopClick: (String) -> Unit,
    viewModel: ShopListViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition; Retry in the error view calls the same method.
    LaunchedEffect(Unit) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    // Inside, the animation is keyed on the state's class, so only a change between Loading, Error
    // and Content animates; a new Content, such as one with a page appended or refreshing toggled,
    // updates in place.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.shop_list_title)) },
                navigationIcon = { ShopDetailBackButton(onBack) },
            )
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            contentKey = { it::class },
            modifier = Modifier.fillMaxSize().padding(padding),
            label = "shopList",
        ) { target ->
            when (target) {
                is ShopListViewModel.UiState.Loading -> SkeletonListScreen(showStats = false)
                is ShopListViewModel.UiState.Error -> ApiErrorView(message = target.message, onRetry = { viewModel.load() })
                is ShopListViewModel.UiState.Content -> PullToRefreshBox(
                    isRefreshing = target.isRefreshing,
                    onRefresh = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    if (target.shops.isEmpty()) {
                        EmptyStateView(
                            icon = Icons.Filled.Store,
                            title = stringResource(R.string.shop_empty_title),
                            subtitle = stringResource(R.string.shop_empty_subtitle),
                        )
                    } else {
                        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Slugs serve as item keys, so they must be unique across all loaded
                            // pages, or the lazy list throws. On the last item, while hasMore is
                            // true, an effect keyed on its index calls loadMore. When a page
                            // arrives the last index grows, so the new last item starts the next
                            // request. The effect does not fire again while the same item stays
                            // last and composed.
                            itemsIndexed(target.shops, key = { _, s -> s.slug }) { index, shop ->
                                if (index == target.shops.lastIndex && target.pagination.hasMore) LaunchedEffect(index) { viewModel.loadMore() }
                                AnimatedListItem(index = index) {
                                    Card(Modifier.fillMaxWidth().clickable { onShopClick(shop.slug) }) {
                                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            Text(shop.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                            shop.description?.let { Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                                            // Example: an average of 4.0 from 12 ratings with 30
                                            // products reads ★ 4.0 (12) · 30; the average is
                                            // rounded to one decimal, using the default locale's
                                            // decimal mark.
                                            Text(
                                                "\u2605 %.1f (%d) \u00b7 %d".format(shop.ratingAvg, shop.ratingCount, shop.productsCount),
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                }
                            }
                            // While a page is loading, the spinner is appended as its own item
                            // after the shops.
                            if (target.isLoadingMore) {
                                item { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                            }
                        }
                    }
                }
            }
        }
    }
}
