package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.shared.model.CatalogFilterParams
import com.m404.shared.model.CatalogProductSummaryDto
import com.m404.shared.model.CatalogShopDto
import kotlinx.coroutines.launch

/** The wholesale catalog: the grossistes' products (search, sort) on one tab, their shops on the other. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorCatalogBrowseScreen(
    onBack: () -> Unit,
    onOpenProduct: (String) -> Unit,
    onOpenShop: (String) -> Unit,
    onOpenCart: () -> Unit,
    viewModel: VendorCatalogBrowseViewModel = viewModel(),
    shopsViewModel: VendorCatalogShopsViewModel = viewModel(),
) {
    LaunchedEffect(viewModel) { viewModel.load() }
    LaunchedEffect(shopsViewModel) { shopsViewModel.load() }
    val browseState = viewModel.state.collectAsState()
    val shopsState = shopsViewModel.state.collectAsState()
    val searchQuery = remember { mutableStateOf("") }
    val showHelp = remember { mutableStateOf(false) }
    val pagerState = rememberPagerState(pageCount = { 2 })
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_catalog_browse_title)) },
                navigationIcon = { BackIconButton(onBack).Content() },
                actions = { with(TopBarActions(onOpenCart, showHelp)) { Content() } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = pagerState.currentPage) {
                listOf(R.string.vendor_catalog_tab_products, R.string.vendor_catalog_tab_shops).forEachIndexed { page, label ->
                    Tab(
                        selected = pagerState.currentPage == page,
                        onClick = { scope.launch { pagerState.animateScrollToPage(page) } },
                        text = { Text(stringResource(label)) },
                    )
                }
            }
            VendorCatalogPagerContent(pagerState, viewModel, onOpenProduct, shopsViewModel, onOpenShop, browseState, searchQuery, shopsState)(PaddingValues())
        }
    }
    if (showHelp.value) HelpBottomSheet(screenKey = "vendor/catalog", onDismiss = { showHelp.value = false })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProductsTabContent(
    state: VendorCatalogBrowseViewModel.UiState,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onLoad: () -> Unit,
    onApplyFilters: (CatalogFilterParams) -> Unit,
    onProductClick: (String) -> Unit,
) {
    when (state) {
        is VendorCatalogBrowseViewModel.UiState.Loading -> SkeletonListScreen(showStats = false)
        is VendorCatalogBrowseViewModel.UiState.Error -> ApiErrorView(message = state.message, onRetry = onLoad)
        is VendorCatalogBrowseViewModel.UiState.Content -> PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRefresh) {
            val products = state.products
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) { SearchFieldItem(onSearch, searchQuery, onSearchQueryChange)(this) }
                item(span = { GridItemSpan(maxLineSpan) }) { SortChipsItem(state, onApplyFilters)(this) }
                if (products.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { Text(stringResource(R.string.vendor_catalog_no_products), Modifier.padding(24.dp)) }
                }
                items(
                    count = products.size,
                    key = ItemKeyLambda({ it.id }, products),
                    span = ItemSpanLambda({ _, _ -> GridItemSpan(1) }, products),
                    contentType = ItemContentTypeLambda({ null }, products),
                ) { index ->
                    if (index == products.lastIndex) LaunchedEffect(index) { onLoadMore() }
                    ProductGridItemContent(products, onProductClick)(this, index)
                }
            }
        }
    }
}

@Composable
internal fun SortChip(label: String, value: String, currentSort: String, onClick: () -> Unit) {
    FilterChip(selected = value == currentSort, onClick = onClick, label = { Text(label) })
}

/** A product of the catalog: its image, title, price and wholesaler. */
@Composable
internal fun CatalogProductCard(product: CatalogProductSummaryDto, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        AsyncImage(
            model = product.thumbnailUrl ?: product.primaryImageUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(8.dp)) {
            Text(product.title, fontWeight = FontWeight.SemiBold, maxLines = 2)
            Text("%.2f EUR".format(product.price), color = MaterialTheme.colorScheme.primary)
            product.shop?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShopsTabContent(
    state: VendorCatalogShopsViewModel.UiState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onLoad: () -> Unit,
    onShopClick: (String) -> Unit,
) {
    when (state) {
        is VendorCatalogShopsViewModel.UiState.Loading -> SkeletonListScreen(showStats = false)
        is VendorCatalogShopsViewModel.UiState.Error -> ApiErrorView(message = state.message, onRetry = onLoad)
        is VendorCatalogShopsViewModel.UiState.Content -> PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRefresh) {
            val shops = state.shops
            if (shops.isEmpty()) {
                EmptyStateView(icon = Icons.Filled.Store, title = stringResource(R.string.vendor_catalog_shops_empty))
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(count = shops.size, key = { shops[it].slug }, contentType = ShopContentTypeByIndex(NullContentType, shops)) { index ->
                        if (index == shops.lastIndex) LaunchedEffect(index) { onLoadMore() }
                        with(ShopItemContent(shops, onShopClick)) { Content(index) }
                    }
                }
            }
        }
    }
}

/** A wholesaler of the catalog: its name, product count and vacation flag. */
@Composable
internal fun ShopCard(shop: CatalogShopDto, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(shop.name, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.vendor_catalog_shops_products_count, shop.productsCount), style = MaterialTheme.typography.bodySmall)
            if (shop.isVacation) Text(stringResource(R.string.vendor_catalog_shops_on_vacation), color = MaterialTheme.colorScheme.error)
        }
    }
}
