package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.shared.model.CatalogProductDetailDto
import com.m404.shared.model.CatalogProductSummaryDto

/** A product of the wholesale catalog: price and its quantity tiers, stock, wholesaler, variant and quantity, add to cart. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorCatalogProductScreen(
    slug: String,
    onBack: () -> Unit,
    onNavigateToShop: (String) -> Unit,
    onNavigateToCart: () -> Unit,
    viewModel: VendorCatalogProductViewModel = viewModel(),
) {
    var currentSlug by remember(slug) { mutableStateOf(slug) }
    LaunchedEffect(slug) { viewModel.load(slug) }
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text((state as? VendorCatalogProductViewModel.UiState.Content)?.product?.title ?: stringResource(R.string.vendor_catalog_product_title)) },
                navigationIcon = { BackIconButton(onBack).Content() },
                actions = {
                    IconButton(onClick = onNavigateToCart) {
                        Icon(Icons.Default.ShoppingCart, contentDescription = stringResource(R.string.vendor_catalog_cart))
                    }
                },
            )
        },
    ) { padding ->
        when (val s = state) {
            is VendorCatalogProductViewModel.UiState.Loading -> SkeletonListScreen(Modifier.padding(padding), showStats = false)
            is VendorCatalogProductViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = { viewModel.load(currentSlug) }, modifier = Modifier.padding(padding))
            is VendorCatalogProductViewModel.UiState.Content -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val product = s.product
                if (product.images.isNotEmpty()) item {
                    val images: List<Any> = product.images
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            count = images.size,
                            key = VendorCatalogImageItemsKey({ (it as com.m404.shared.model.CatalogImageDto).id }, images),
                            contentType = VendorCatalogImageItemsContentType(VendorCatalogImageItemsNullContentType, images),
                        ) { index ->
                            coil.compose.AsyncImage(
                                model = (images[index] as com.m404.shared.model.CatalogImageDto).url,
                                contentDescription = product.title,
                                modifier = Modifier.width(250.dp),
                            )
                        }
                    }
                }
                item { CatalogProductHeader(product, onNavigateToShop) }
                item { CatalogProductOrderForm(s, viewModel) }
                product.description?.let { item { Text(it) } }
                if (s.relatedProducts.isNotEmpty()) item { CatalogRelatedProducts(s.relatedProducts) { currentSlug = it.slug; viewModel.load(it.slug) } }
            }
        }
    }
}

@Composable
private fun CatalogProductHeader(product: CatalogProductDetailDto, onNavigateToShop: (String) -> Unit) {
    Text(product.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text("%.2f EUR".format(product.price), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
    // Each tier: from its minimum quantity, a unit price or a percentage off the price.
    product.priceTiers.sortedBy { it.minQuantity }.forEach { tier ->
        val unit = if (product.tierType == "percentage") product.price * (1 - tier.value / 100) else tier.value
        Text("≥ ${tier.minQuantity} × %.2f EUR".format(unit) + if (product.tierType == "percentage") " (−%.0f%%)".format(tier.value) else "")
    }
    Text(
        if (product.stock == -1) stringResource(R.string.vendor_catalog_product_in_stock)
        else stringResource(R.string.vendor_catalog_product_stock, product.stock),
    )
    product.shipsFrom?.let { Text(stringResource(R.string.vendor_catalog_product_ships_from, it)) }
    product.shop?.let { shop ->
        Text(
            stringResource(R.string.vendor_catalog_product_shop, shop.name),
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.clickable { onNavigateToShop(shop.slug) },
        )
    }
}

@Composable
private fun CatalogProductOrderForm(s: VendorCatalogProductViewModel.UiState.Content, viewModel: VendorCatalogProductViewModel) {
    if (s.product.variants.isNotEmpty()) {
        Text(stringResource(R.string.vendor_catalog_product_variant), fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            s.product.variants.forEach { v ->
                FilterChip(selected = s.selectedVariantId == v.id, onClick = { viewModel.selectVariant(v.id) }, label = { Text(v.name) })
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { viewModel.setQuantity(s.quantity - 1) }) {
            Icon(Icons.Default.Remove, contentDescription = stringResource(R.string.vendor_catalog_product_minus))
        }
        OutlinedTextField(
            value = s.quantity.toString(),
            onValueChange = { text -> text.toIntOrNull()?.let { viewModel.setQuantity(it) } },
            label = { Text(stringResource(R.string.vendor_catalog_product_quantity)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.width(120.dp),
        )
        IconButton(onClick = { viewModel.setQuantity(s.quantity + 1) }) {
            Icon(Icons.Default.Add, contentDescription = stringResource(R.string.vendor_catalog_product_plus))
        }
    }
    Button(
        onClick = { viewModel.addToCart() },
        enabled = s.addToCartState !is VendorCatalogProductViewModel.AddToCartState.Loading,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.vendor_catalog_product_add_to_cart)) }
    when (val result = s.addToCartState) {
        is VendorCatalogProductViewModel.AddToCartState.Success -> Text(result.message, color = MaterialTheme.colorScheme.primary)
        is VendorCatalogProductViewModel.AddToCartState.Error -> Text(result.message, color = MaterialTheme.colorScheme.error)
        else -> {}
    }
}

@Composable
private fun CatalogRelatedProducts(related: List<CatalogProductSummaryDto>, onOpen: (CatalogProductSummaryDto) -> Unit) {
    Text(stringResource(R.string.vendor_catalog_product_related), fontWeight = FontWeight.SemiBold)
    val items: List<Any> = related
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            count = items.size,
            key = VendorCatalogProductCardItemsKey({ (it as CatalogProductSummaryDto).id }, items),
            contentType = VendorCatalogProductCardItemsContentType(VendorCatalogProductCardItemsNullContentType, items),
        ) { index ->
            val product = related[index]
            Card(Modifier.width(140.dp).clickable { onOpen(product) }) { Text(product.title, Modifier.padding(8.dp)) }
        }
    }
}
