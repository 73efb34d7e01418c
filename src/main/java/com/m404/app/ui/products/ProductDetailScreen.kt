package com.m404.app.ui.products

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.m404.app.R
import com.m404.app.ui.components.HelpAction
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.util.Constants

/** A server image path is relative; it is read from the app's one server. */
internal fun serverImage(url: String?): String? = url?.let { if (it.startsWith("/")) Constants.BASE_URL + it else it }

internal fun euros(amount: Double): String = String.format("%.2f \u20ac", amount)

/**
 * Product detail: images, attributes or variants, price tiers, quantity and add to cart; the top
 * bar shares the product to a chat. The express arguments come from the route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailScreen(
    slug: String,
    expressZoneId: String?,
    expressSurcharge: Double?,
    supportsPickup: Boolean,
    onBack: () -> Unit,
    onProductClick: (String) -> Unit,
    onShopClick: (String) -> Unit,
    onShare: (String, String) -> Unit,
    viewModel: ProductDetailViewModel = viewModel(),
) {
    LaunchedEffect(slug, expressZoneId) { viewModel.load(slug, expressZoneId, expressSurcharge, supportsPickup) }
    val state by viewModel.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val message = (state as? ProductDetailViewModel.UiState.Content)?.cartMessage
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            viewModel.clearCartMessage()
        }
    }
    if (showHelp.value) HelpBottomSheet(screenKey = "products/detail") { showHelp.value = false }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        (state as? ProductDetailViewModel.UiState.Content)?.product?.title ?: "",
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
                actions = {
                    IconButton(onClick = { onShare("product", slug) }) { Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share)) }
                    HelpAction(screenKey = "products/detail", onClick = { showHelp.value = true })
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            modifier = Modifier.fillMaxSize().padding(padding),
            contentKey = { it::class },
            label = "productDetail",
        ) { target ->
            with(ProductDetailContentLambda(viewModel, onProductClick, onShopClick)) { Content(target) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProductDetailContent(
    uiState: ProductDetailViewModel.UiState.Content,
    viewModel: ProductDetailViewModel,
    onProductClick: (String) -> Unit,
    onShopClick: (String) -> Unit,
) {
    val product = uiState.product
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (product.images.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(product.images, key = { it.id }) { image ->
                    AsyncImage(
                        model = serverImage(image.url),
                        contentDescription = product.title,
                        modifier = Modifier.width(280.dp).aspectRatio(1f),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        Text(product.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                euros(viewModel.getEffectivePrice()),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
            viewModel.getEffectiveStrikethroughPrice()?.let {
                Text(euros(it), textDecoration = TextDecoration.LineThrough, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (product.isSlowDelivery) Text(stringResource(R.string.product_slow_delivery_label), style = MaterialTheme.typography.bodySmall)
        product.category?.let { Text(stringResource(R.string.product_category, it.name), style = MaterialTheme.typography.bodyMedium) }
        product.shipsFrom?.let { Text(stringResource(R.string.product_origin) + ": " + it, style = MaterialTheme.typography.bodyMedium) }
        if (product.isDigital) Text(stringResource(R.string.product_digital), style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = { onShopClick(product.shop.slug) }) { Text(stringResource(R.string.shop_view)) }

        // Attributes (variants mode): one chip row per attribute; a second tap clears the choice.
        product.attributes.forEach { attribute ->
            Text(attribute.name, style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                attribute.values.forEach { value ->
                    val selected = uiState.selectedAttributes[attribute.name] == value
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.selectAttribute(attribute.name, if (selected) "" else value) },
                        label = { Text(value) },
                    )
                }
            }
        }
        // Variants (simple mode): a chip per variant; a second tap goes back to the base product.
        if (product.variants.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                product.variants.forEach { variant ->
                    val selected = uiState.selectedVariant?.id == variant.id
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.selectVariant(if (selected) null else variant) },
                        label = { Text(variant.name) },
                    )
                }
            }
        }
        if (product.hasPriceTiers() && product.priceTierList.isNotEmpty()) {
            Text(stringResource(R.string.product_price_tiers), style = MaterialTheme.typography.titleSmall)
            product.priceTierList.forEach { tier ->
                Row(Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.product_tier_qty, tier.minQuantity), Modifier.weight(1f))
                    Text(
                        if (product.tierType == "percentage") "-${tier.discountPercent ?: 0.0}%"
                        else stringResource(R.string.product_tier_unit_price, euros(tier.unitPrice)),
                    )
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.product_quantity), Modifier.weight(1f))
            OutlinedButton(onClick = { viewModel.updateQuantity(uiState.quantity - 1) }) { Text("-") }
            Text("${uiState.quantity}", style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = { viewModel.updateQuantity(uiState.quantity + 1) }) { Text("+") }
        }
        Text(
            stringResource(R.string.product_total, euros(viewModel.getEffectivePrice() * uiState.quantity)),
            style = MaterialTheme.typography.titleMedium,
        )
        Button(
            onClick = { viewModel.addToCart() },
            enabled = uiState.canAddToCart() && !uiState.isAddingToCart,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(if (uiState.isExpress) R.string.product_add_to_cart_express else R.string.product_add_to_cart))
        }

        if (product.description.isNotBlank()) {
            Text(stringResource(R.string.product_description), style = MaterialTheme.typography.titleSmall)
            Text(product.description, style = MaterialTheme.typography.bodyMedium)
        }
        if (uiState.relatedProducts.isNotEmpty()) {
            Text(stringResource(R.string.product_related), style = MaterialTheme.typography.titleSmall)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                items(uiState.relatedProducts, key = { it.id }) { related ->
                    Column(Modifier.width(140.dp).clickable { onProductClick(related.slug) }) {
                        AsyncImage(
                            model = serverImage(related.thumbnailUrl ?: related.primaryImageUrl),
                            contentDescription = related.title,
                            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                            contentScale = ContentScale.Crop,
                        )
                        Text(related.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(euros(related.getEffectivePrice()), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
