package com.m404.app.ui.express

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.shared.model.ExpressCartItemDto
import java.text.NumberFormat
import java.util.Locale

/** The express cart: its items grouped by shop with their zone, quantities, totals and checkout. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpressCartScreen(
    onBack: () -> Unit,
    onCheckout: () -> Unit,
    onBrowse: () -> Unit,
    viewModel: ExpressCartViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    val ctx = LocalContext.current
    val formatter = remember { NumberFormat.getCurrencyInstance(Locale.FRANCE) }
    val toast = (state as? ExpressCartViewModel.UiState.Content)?.toastMessage
    LaunchedEffect(toast) { toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); viewModel.clearToastMessage() } }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.express_cart_title)) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        )
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val s = state) {
                is ExpressCartViewModel.UiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is ExpressCartViewModel.UiState.Error -> ApiErrorView(s.message, { viewModel.load() })
                is ExpressCartViewModel.UiState.Empty -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.message)
                    Button(onClick = onBrowse) { Text(stringResource(R.string.express_cart_view_products)) }
                }
                is ExpressCartViewModel.UiState.Content -> LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    s.shopGroups.forEach { group ->
                        item(key = "shop-${group.shop.id}") { Text(group.shop.name, style = MaterialTheme.typography.titleMedium) }
                        items(group.items, key = { it.id }) { item -> ExpressCartItemRow(item, formatter, s.isUpdating, viewModel) }
                    }
                    item(key = "total") {
                        Column {
                            Text(stringResource(R.string.express_surcharge_label) + " " + formatter.format(s.totalSurcharges))
                            Text(formatter.format(s.grandTotal), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                            Button(onClick = onCheckout, enabled = !s.isUpdating, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.express_checkout_title))
                            }
                            TextButton(onClick = { viewModel.clearCart() }, enabled = !s.isClearing) { Text(stringResource(R.string.express_cart_clear_title)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ExpressCartItemRow(item: ExpressCartItemDto, formatter: NumberFormat, busy: Boolean, viewModel: ExpressCartViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(item.product.title, fontWeight = FontWeight.SemiBold)
            item.zone?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
            if (item.hasPriceChanged) Text(stringResource(R.string.express_price_updated), color = MaterialTheme.colorScheme.error)
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.updateQuantity(item.id, item.quantity - 1) }, enabled = !busy && item.quantity > 1) {
                    Icon(Icons.Filled.Remove, "-")
                }
                Text("${item.quantity}")
                IconButton(onClick = { viewModel.updateQuantity(item.id, item.quantity + 1) }, enabled = !busy) { Icon(Icons.Filled.Add, "+") }
                Text(formatter.format(item.lineTotalWithSurcharge), Modifier.weight(1f))
                IconButton(onClick = { viewModel.removeItem(item.id) }, enabled = !busy) {
                    Icon(Icons.Filled.Delete, stringResource(R.string.express_cart_remove_item_message))
                }
            }
        }
    }
}
