/*
 * Shows the active picker tab as a list of product or shop items, or as an empty-state message
 * when that list is empty. Clicking an item launches resolveEmbed in the given coroutine scope. A
 * shared resolving flag blocks further clicks and disables every item until that resolve ends. The
 * caller owns the lists, the error state and the flag.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.m404.shared.api.EmbedApi
import com.m404.shared.model.EmbedData
import com.m404.shared.model.ProductSummaryDto
import com.m404.shared.model.ShopListItemDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Contenu de l'onglet actif de l'EmbedPicker (produits ou boutiques).
@Composable
internal fun AnimatedContentScope.EmbedTabContent(
    tab: PickerTab,
    coroutineScope: CoroutineScope,
    embedApi: EmbedApi,
    onEmbedSelected: (EmbedData) -> Unit,
    products: MutableState<List<ProductSummaryDto>>,
    shops: MutableState<List<ShopListItemDto>>,
    resolving: MutableState<Boolean>,
    error: MutableState<String>,
) {
    when (tab) {
        PickerTab.PRODUCTS -> {
            val p = products.value
            // Reading products.value during composition makes this tab recompose when the search
            // publishes a new list.
            if (p.isEmpty()) {
                EmptyTabState(message = "Aucun produit trouve")
            } else {
                LazyColumn {
                    // Items are disabled while resolving is true. This function sets that flag
                    // for the duration of each resolve.
                    items(p.size, contentType = ProductItemContentType(ProductItemNullKey, p)) { index ->
                        val product = p[index]
                        ProductEmbedItem(
                            product = product,
                            onClick = {
                                if (!resolving.value) {
                                    resolving.value = true
                                    coroutineScope.launch {
                                        try {
                                            resolveEmbed(embedApi, "product", product.slug, onEmbedSelected, error)
                                        } finally {
                                            resolving.value = false
                                        }
                                    }
                                }
                            },
                            enabled = if (resolving.value) false else true,
                        )
                    }
                }
            }
        }
        // Follows the same flow as products, with type "shop". The flag is shared across both
        // tabs, so a pending product resolve also disables shop items.
        PickerTab.SHOPS -> {
            val s = shops.value
            if (s.isEmpty()) {
                EmptyTabState(message = "Aucune boutique trouvee")
            } else {
                LazyColumn {
                    items(s.size, contentType = ShopItemContentType(ShopItemNullKey, s)) { index ->
                        val shop = s[index]
                        ShopEmbedItem(
                            shop = shop,
                            onClick = {
                                if (!resolving.value) {
                                    resolving.value = true
                                    coroutineScope.launch {
                                        try {
                                            resolveEmbed(embedApi, "shop", shop.slug, onEmbedSelected, error)
                                        } finally {
                                            resolving.value = false
                                        }
                                    }
                                }
                            },
                            enabled = if (resolving.value) false else true,
                        )
                    }
                }
            }
        }
    }
}
