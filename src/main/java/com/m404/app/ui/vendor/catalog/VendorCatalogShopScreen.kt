package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen

/** A wholesaler's shop in the catalog: its name, description and vacation flag over its products, page by page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorCatalogShopScreen(
    slug: String,
    onBack: () -> Unit,
    onNavigateToProduct: (String) -> Unit,
    viewModel: VendorCatalogShopViewModel = viewModel(),
) {
    LaunchedEffect(slug) { viewModel.load(slug) }
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text((state as? VendorCatalogShopViewModel.UiState.Content)?.shop?.name?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.vendor_catalog_shop_default_title))
                },
                navigationIcon = { BackIconButton(onBack).Content() },
            )
        },
    ) { padding ->
        when (val s = state) {
            is VendorCatalogShopViewModel.UiState.Loading -> SkeletonListScreen(Modifier.padding(padding), showStats = false)
            is VendorCatalogShopViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = { viewModel.load(slug) }, modifier = Modifier.padding(padding))
            is VendorCatalogShopViewModel.UiState.Content -> PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Column {
                            Text(s.shop.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                            s.shop.description?.let { Text(it) }
                            if (s.shop.isVacation) Text(stringResource(R.string.vendor_catalog_shop_on_vacation), color = MaterialTheme.colorScheme.error)
                        }
                    }
                    if (s.products.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Text(stringResource(R.string.vendor_catalog_shop_no_products)) }
                    itemsIndexed(s.products, key = { _, p -> p.id }) { index, product ->
                        if (index == s.products.lastIndex) LaunchedEffect(index) { viewModel.loadMore() }
                        CatalogProductCard(product) { onNavigateToProduct(product.slug) }
                    }
                }
            }
        }
    }
}
