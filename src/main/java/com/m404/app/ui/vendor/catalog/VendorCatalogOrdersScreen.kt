package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Card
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
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.vendor.vendorOrderStatusLabel
import com.m404.shared.model.CatalogOrderSummaryDto

/** The vendor's catalog orders, newest first, page by page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorCatalogOrdersScreen(
    onBack: () -> Unit,
    onNavigateToOrderDetail: (String) -> Unit,
    viewModel: VendorCatalogOrdersViewModel = viewModel(),
) {
    LaunchedEffect(viewModel) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_catalog_orders_title)) },
                navigationIcon = { BackIconButton(onBack).Content() },
            )
        },
    ) { padding ->
        when (val s = state) {
            is VendorCatalogOrdersViewModel.UiState.Loading -> SkeletonListScreen(Modifier.padding(padding), showStats = false)
            is VendorCatalogOrdersViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = { viewModel.load() }, modifier = Modifier.padding(padding))
            is VendorCatalogOrdersViewModel.UiState.Content -> PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                if (s.orders.isEmpty()) {
                    EmptyStateView(icon = Icons.Filled.Receipt, title = stringResource(R.string.vendor_catalog_orders_empty))
                } else {
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        itemsIndexed(s.orders, key = { _, o -> o.id }) { index, order ->
                            if (index == s.orders.lastIndex) LaunchedEffect(index) { viewModel.loadMore() }
                            CatalogOrderRow(order) { onNavigateToOrderDetail(order.id) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CatalogOrderRow(order: CatalogOrderSummaryDto, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(order.orderNumber ?: order.id, fontWeight = FontWeight.SemiBold)
                Text(vendorOrderStatusLabel(order.status), color = MaterialTheme.colorScheme.primary)
            }
            order.shop?.let { Text(it.name) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.vendor_catalog_orders_items_count, order.itemsCount), style = MaterialTheme.typography.bodySmall)
                Text("%.2f EUR".format(order.total), fontWeight = FontWeight.Bold)
            }
        }
    }
}
