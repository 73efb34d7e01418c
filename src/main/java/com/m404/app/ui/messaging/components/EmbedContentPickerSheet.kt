package com.m404.app.ui.messaging.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.data.api.ProductApi
import com.m404.shared.api.EmbedApi
import com.m404.shared.api.ShopApi
import com.m404.shared.model.EmbedData
import com.m404.shared.model.ProductSummaryDto
import com.m404.shared.model.ShopListItemDto
import kotlinx.coroutines.delay

/**
 * The thread's "share content" sheet: searches products and shops, and hands the chosen one,
 * resolved by the server into its card data, to [onEmbedSelected].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmbedContentPickerSheet(onDismiss: () -> Unit, onEmbedSelected: (EmbedData) -> Unit) {
    val app = MarketplaceApp.instance
    val embedApi = remember { EmbedApi(app.httpClient) }
    val productApi = remember { ProductApi(app.httpClient, app.apiCacheManager) }
    val shopApi = remember { ShopApi(app.httpClient, app.apiCacheManager) }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(PickerTab.PRODUCTS) }
    val products = remember { mutableStateOf(emptyList<ProductSummaryDto>()) }
    val shops = remember { mutableStateOf(emptyList<ShopListItemDto>()) }
    val resolving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    LaunchedEffect(query) {
        delay(300)
        searchEmbeds(productApi, shopApi, query, products, shops)
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stringResource(R.string.media_picker_share_content), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = query, onValueChange = { query = it }, singleLine = true,
                placeholder = { Text(stringResource(R.string.search)) }, modifier = Modifier.fillMaxWidth()
            )
            TabRow(selectedTabIndex = tab.ordinal) {
                Tab(selected = tab == PickerTab.PRODUCTS, onClick = { tab = PickerTab.PRODUCTS }, text = { Text("Produits") })
                Tab(selected = tab == PickerTab.SHOPS, onClick = { tab = PickerTab.SHOPS }, text = { Text("Boutiques") })
            }
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            AnimatedContent(targetState = tab, label = "embedTab") { shown ->
                EmbedTabContent(shown, scope, embedApi, onEmbedSelected, products, shops, resolving, error)
            }
        }
    }
}

@Composable
internal fun ProductEmbedItem(product: ProductSummaryDto, onClick: () -> Unit, enabled: Boolean) {
    Column(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 10.dp)) {
        Text(product.title, style = MaterialTheme.typography.bodyLarge)
        ProductPriceLabel(product.displayPrice ?: product.price)
    }
}

@Composable
internal fun ShopEmbedItem(shop: ShopListItemDto, onClick: () -> Unit, enabled: Boolean) {
    Text(
        shop.name, style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 10.dp)
    )
}

@Composable
internal fun EmptyTabState(message: String) {
    Text(message, modifier = Modifier.fillMaxWidth().padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}
