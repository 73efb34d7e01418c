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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import com.m404.app.ui.vendor.vendorOrderStatusLabel

/** A catalog order: its status and dates, tracking and shipping, its lines, and the history of its statuses. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorCatalogOrderDetailScreen(
    orderId: String,
    onBack: () -> Unit,
    onOpenProduct: (String) -> Unit,
    viewModel: VendorCatalogOrderDetailViewModel = viewModel(),
) {
    LaunchedEffect(orderId) { viewModel.load(orderId) }
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_catalog_order_detail_title)) },
                navigationIcon = { BackIconButton(onBack).Content() },
            )
        },
    ) { padding ->
        when (val s = state) {
            is VendorCatalogOrderDetailViewModel.UiState.Loading -> SkeletonListScreen(Modifier.padding(padding), showStats = false)
            is VendorCatalogOrderDetailViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = { viewModel.load(orderId) }, modifier = Modifier.padding(padding))
            is VendorCatalogOrderDetailViewModel.UiState.Content -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val order = s.order
                item {
                    Column {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(order.orderNumber ?: order.id, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text(vendorOrderStatusLabel(order.status), color = MaterialTheme.colorScheme.primary)
                        }
                        Text("%.2f EUR".format(order.total) + (order.cryptoAmount?.let { " · $it ${order.currency.orEmpty()}" } ?: ""))
                        order.createdAt?.let { Text(stringResource(R.string.vendor_catalog_order_detail_created, it), style = MaterialTheme.typography.bodySmall) }
                        order.updatedAt?.let { Text(stringResource(R.string.vendor_catalog_order_detail_updated, it), style = MaterialTheme.typography.bodySmall) }
                        order.trackingNumber?.let { Text(stringResource(R.string.vendor_catalog_order_detail_tracking, it)) }
                    }
                }
                order.shippingInfo?.let { info ->
                    item {
                        Text(stringResource(R.string.vendor_catalog_order_detail_shipping), fontWeight = FontWeight.SemiBold)
                        Text(info)
                    }
                }
                item { Text(stringResource(R.string.vendor_catalog_order_detail_items), fontWeight = FontWeight.SemiBold) }
                items(order.items, key = { "item-${it.id}" }) { line ->
                    Row(Modifier.fillMaxWidth().clickable { onOpenProduct(line.product.slug) }, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("${line.product.title}${line.variant?.let { " (${it.name})" } ?: ""} × ${line.quantity}")
                        Text("%.2f EUR".format(line.total))
                    }
                }
                item { Text(stringResource(R.string.vendor_catalog_order_detail_history), fontWeight = FontWeight.SemiBold) }
                items(order.statusHistory) { entry ->
                    Column {
                        Text(vendorOrderStatusLabel(entry.status), fontWeight = FontWeight.SemiBold)
                        entry.createdAt?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        entry.comment?.let { Text(it) }
                    }
                }
            }
        }
    }
}
