/*
 * Shows a shop's page. ShopDetailScreen loads the shop by its slug into ShopDetailViewModel,
 * watches that view model's state, and hands each state to ShopDetailStateContent inside an
 * animated switch. The content view lays everything out in one adaptive grid. The header and tab
 * row span the full width, followed by either product tiles or full-width review cards with a link
 * to all reviews. Product tiles request the next page once the last tile is composed and the state
 * says more exist. ReviewCard is public and draws a rating as a row of star characters.
 */
package com.m404.app.ui.shops

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.m404.app.R
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.util.Constants
import com.m404.shared.model.ReviewDto
import com.m404.shared.model.ShopProductDto

/** Shop detail: header with rating and stats, then its products or its latest reviews. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopDetailScreen(
    slug: String,
    onBack: () -> Unit,
    onProductClick: (String) -> Unit,
    onReviewsClick: (String) -> Unit,
    onShare: (String, String) -> Unit,
    viewModel: ShopDetailViewModel = viewModel(),
) {
    // The effect is keyed on the slug, so the load runs on first composition and again only when
    // the slug changes, not on every recomposition.
    LaunchedEffect(slug) { viewModel.load(slug) }
    val state = viewModel.state.collectAsState()
    // The flag is kept with remember rather than rememberSaveable, so an open help sheet does not
    // survive a configuration change.
    val showHelp = remember { mutableStateOf(false) }
    // The sheet's dismiss callback clears the flag, which drops the sheet on the next composition.
    if (showHelp.value) HelpBottomSheet(screenKey = "shops/detail") { showHelp.value = false }
    // Below, the contentKey is the state's class. A switch between kinds of state, say from
    // loading to content, is animated. A new value of the same kind, such as refreshed content,
    // updates in place with no transition.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ShopDetailTitle(state) },
                navigationIcon = { ShopDetailBackButton(onBack) },
                actions = { ShopDetailActions(onShare, slug, showHelp) },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = state.value, contentKey = { it::class }, label = "shopDetail") { target ->
            ShopDetailStateContent(target, padding, slug, onProductClick, onReviewsClick, viewModel)
        }
    }
}

/** A grid: the shop header and tabs span the width, then product tiles or review cards. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShopDetailContent(
    state: ShopDetailViewModel.UiState.Content,
    slug: String,
    topPad: Dp,
    onProductClick: (String) -> Unit,
    onAllReviews: (String) -> Unit,
    onRefresh: () -> Unit,
    onLoadMoreProducts: () -> Unit,
    onSelectTab: (ShopDetailViewModel.SelectedTab) -> Unit,
) {
    val shop = state.shop
    // Only the top inset is applied, from topPad. The grid's own contentPadding handles the other
    // sides.
    PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize().padding(top = topPad)) {
        // Adaptive(160.dp) fits as many columns of at least 160dp as the width allows. On a
        // 360dp-wide screen, the 336dp left after padding holds two columns with the 12dp gap.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // maxLineSpan makes the header fill a whole row whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(shop.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    shop.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // The rating shows one decimal and the review count, so 4.26 with 12 reviews
                    // reads "★ 4.3 (12)". The default locale applies, so the separator may be a
                    // comma.
                    Text("\u2605 %.1f (%d)".format(shop.ratingAvg, shop.ratingCount), style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(stringResource(R.string.shop_stat_sales, shop.salesCount), style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.shop_stat_disputes, shop.disputesCount), style = MaterialTheme.typography.bodySmall)
                        shop.memberSince?.let {
                            // Taking ten characters of an ISO timestamp leaves its date part,
                            // YYYY-MM-DD.
                            Text(stringResource(R.string.shop_stat_member, it.take(10)), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (shop.isVacation) {
                        // A shop on vacation shows its own message when it has one and the generic
                        // text otherwise.
                        Text(
                            shop.vacationMessage ?: stringResource(R.string.shop_on_vacation),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The selected index is the enum ordinal, so the two Tabs below must keep the same
                // order as the SelectedTab constants.
                TabRow(selectedTabIndex = state.selectedTab.ordinal) {
                    Tab(
                        selected = state.selectedTab == ShopDetailViewModel.SelectedTab.PRODUCTS,
                        onClick = { onSelectTab(ShopDetailViewModel.SelectedTab.PRODUCTS) },
                        text = { Text(stringResource(R.string.product_list_title)) },
                    )
                    Tab(
                        selected = state.selectedTab == ShopDetailViewModel.SelectedTab.REVIEWS,
                        onClick = { onSelectTab(ShopDetailViewModel.SelectedTab.REVIEWS) },
                        text = { Text(stringResource(R.string.shop_reviews_tab)) },
                    )
                }
            }
            if (state.selectedTab == ShopDetailViewModel.SelectedTab.PRODUCTS) {
                // The empty state is its own full-width item. The itemsIndexed call below then
                // adds nothing for an empty list.
                if (state.products.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        EmptyStateView(
                            icon = Icons.Filled.Star,
                            title = stringResource(R.string.shop_no_products_title),
                            subtitle = stringResource(R.string.shop_no_products_subtitle),
                        )
                    }
                }
                // Keys by product id, so tiles keep their identity as pages are appended, and a
                // repeated id across pages would make the lazy grid throw. The load-more effect is
                // keyed by index, so each new last tile fires once. Scrolling that same tile out
                // of view and back fires it again.
                itemsIndexed(state.products, key = { _, p -> p.id }) { index, product ->
                    // The last tile asks for the next page while there is one.
                    if (index == state.products.lastIndex && state.hasMoreProducts) LaunchedEffect(index) { onLoadMoreProducts() }
                    // The click hands out the product's slug, not its id.
                    ShopProductTile(product) { onProductClick(product.slug) }
                }
            } else {
                if (state.reviews.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { Text(stringResource(R.string.review_shop_no_reviews)) }
                }
                // Each review spans the full row, so reviews read as a single-column list inside
                // the grid.
                itemsIndexed(state.reviews, key = { _, r -> r.id }, span = { _, _ -> GridItemSpan(maxLineSpan) }) { _, review ->
                    ReviewCard(review)
                }
                // The all-reviews link is shown even when the list is empty, and it passes the
                // shop's slug.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    TextButton(onClick = { onAllReviews(slug) }) { Text(stringResource(R.string.shop_view_all_reviews)) }
                }
            }
        }
    }
}

@Composable
private fun ShopProductTile(product: ShopProductDto, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // The thumbnail is preferred over the primary image. A value starting with "/" gets
        // BASE_URL prepended, so "/media/a.jpg" becomes BASE_URL + "/media/a.jpg", while full URLs
        // pass through unchanged. With neither image the model is null.
        AsyncImage(
            model = (product.thumbnailUrl ?: product.primaryImageUrl)?.let { if (it.startsWith("/")) Constants.BASE_URL + it else it },
            contentDescription = product.title,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(8.dp)) {
            // Long titles stop at two lines with an ellipsis.
            Text(product.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The price uses the default locale and always the euro sign, so 12.5 shows as "12.50
            // €", or "12,50 €" in a comma locale.
            Text(
                String.format("%.2f \u20ac", product.price),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** One buyer review: stars, title, comment, author (hidden when anonymous) and date. */
@Composable
fun ReviewCard(review: ReviewDto, modifier: Modifier = Modifier) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Filled stars for the rating, then empty ones up to five, so a rating of 3 shows
            // "★★★☆☆". The empty count is clamped at zero, so a rating above five shows only
            // filled stars.
            Text("\u2605".repeat(review.rating) + "\u2606".repeat((5 - review.rating).coerceAtLeast(0)), color = MaterialTheme.colorScheme.primary)
            review.title?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            review.comment?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // An anonymous review hides the buyer, and a missing buyer gives an empty name,
            // leaving " · " and the date. The date is the first ten characters of createdAt.
            Text(
                (if (review.isAnonymous) stringResource(R.string.review_anonymous) else review.buyer?.username.orEmpty()) +
                    " \u00b7 " + review.createdAt.take(10),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
