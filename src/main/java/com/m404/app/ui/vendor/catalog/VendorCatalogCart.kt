package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.shared.model.CatalogCartItemDto

/** The vendor's catalog cart: each line at the unit price its quantity reaches, the subtotal, then checkout. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorCatalogCartScreen(
    onBack: () -> Unit,
    onNavigateToCheckout: () -> Unit,
    onNavigateToProduct: (String) -> Unit,
    viewModel: VendorCatalogCartViewModel = viewModel(),
) {
    LaunchedEffect(viewModel) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_catalog_cart_title)) },
                navigationIcon = { VendorCatalogCartScreenBackButton(onBack)() },
                actions = { VendorCatalogCartScreenHelpAction(showHelp)(this) },
            )
        },
    ) { padding ->
        when (val s = state) {
            is VendorCatalogCartViewModel.UiState.Loading -> SkeletonListScreen(Modifier.padding(padding), showStats = false)
            is VendorCatalogCartViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = { viewModel.load() }, modifier = Modifier.padding(padding))
            is VendorCatalogCartViewModel.UiState.Content -> PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                if (s.items.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(R.string.vendor_catalog_cart_empty), fontSize = 16.sp)
                            Text(stringResource(R.string.vendor_catalog_cart_empty_subtitle), fontSize = 14.sp)
                        }
                    }
                } else {
                    val items: List<Any> = s.items
                    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        s.toastMessage?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.primary) } }
                        items(
                            count = items.size,
                            key = VendorCatalogCartScreenItemKey({ (it as CatalogCartItemDto).id }, items),
                            contentType = VendorCatalogCartScreenItemContentType(VendorCatalogCartScreenItemDefaultContentType, items),
                        ) { index -> VendorCatalogCartScreenItemContent(s.items, onNavigateToProduct, viewModel)(this, index) }
                        item { VendorCatalogCartScreenCheckoutSection(onNavigateToCheckout, s)(this) }
                    }
                }
            }
        }
    }
    if (showHelp.value) HelpBottomSheet(screenKey = "vendor/catalog/cart", onDismiss = { showHelp.value = false })
}

/** A cart line: product, variant, unit price and line total, quantity steps and delete. */
@Composable
internal fun CartItemCard(
    item: CatalogCartItemDto,
    onProductClick: () -> Unit,
    onQuantityChange: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(item.product.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onProductClick))
            item.variant?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
            Text("%d × %.2f EUR".format(item.quantity, item.price))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { if (item.quantity > 1) onQuantityChange(item.quantity - 1) else onDelete() }) {
                    Icon(Icons.Default.Remove, contentDescription = stringResource(R.string.vendor_catalog_product_minus))
                }
                Text(item.quantity.toString())
                IconButton(onClick = { onQuantityChange(item.quantity + 1) }) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.vendor_catalog_product_plus))
                }
                Text("%.2f EUR".format(item.itemTotal), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete)) }
            }
        }
    }
}

/** The cart screen's fixed composables: the back icon and the checkout label. */
internal object ComposableSingletons {
    object VendorCatalogCartScreenKt {
        val lambda2: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }
        val lambda3: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.vendor_catalog_cart_checkout)) }
    }
}
