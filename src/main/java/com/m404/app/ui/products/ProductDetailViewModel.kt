/*
 * Backs a product detail screen by loading one product by slug, tracking the shopper's variant or
 * attribute selection and quantity, deriving price and stock limits from that selection, and
 * adding the item to either the regular or the express cart. All screen state lives in one
 * StateFlow of UiState, and every selection or express method changes only a Content state,
 * leaving Loading and Error untouched. load must run first: it stores the express and pickup
 * arguments in pending fields, and fetchProduct copies them into the fresh Content when the
 * response arrives. The price and stock getters read the current state once when called and do not
 * emit updates themselves.
 */
package com.m404.app.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ProductApi
import com.m404.shared.api.ExpressApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.AddToCartRequest
import com.m404.shared.model.ProductCombinationDto
import com.m404.shared.model.ProductDetailDto
import com.m404.shared.model.ProductSummaryDto
import com.m404.shared.model.ProductVariantDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProductDetailViewModel : ViewModel() {
    private val api = ProductApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager,
    )
    private val expressApi = ExpressApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager,
    )

    /**
     * Loading lasts until the first fetch finishes, Error carries a display message, and Content
     * holds the product together with every selection and cart-feedback field the screen edits.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val product: ProductDetailDto,
            val relatedProducts: List<ProductSummaryDto>,
            val selectedVariant: ProductVariantDto? = null,
            val selectedAttributes: Map<String, String> = emptyMap(),
            val quantity: Int = 1,
            val isAddingToCart: Boolean = false,
            val cartMessage: String? = null,
            val isExpress: Boolean = false,
            val expressZoneId: String? = null,
            val expressSurcharge: Double? = null,
            val supportsPickup: Boolean = false,
            val pickupDescription: String? = null,
        ) : UiState() {
            /**
             * Resolves only in "variants" mode and only once the number of chosen attributes
             * equals the product's attribute count, so a product with size and colour where only
             * size is chosen yields null; matching itself is left to
             * ProductCombinationDto.matches.
             */
            val selectedCombination: ProductCombinationDto?
                get() = if (product.pricingMode == "variants" &&
                    selectedAttributes.size == product.attributes.size
                ) {
                    product.combinations.find { it.matches(selectedAttributes) }
                } else null

            /**
             * In variants mode an incomplete selection, an unmatched selection or an out-of-stock
             * combination all block adding; in other modes only the product's own stock is
             * checked, and a selected variant's stock is not consulted here.
             */
            fun canAddToCart(): Boolean {
                if (product.pricingMode == "variants") {
                    val combo = selectedCombination ?: return false
                    return combo.isInStock
                }
                // -1 means unlimited stock
                if (product.stock != -1 && product.stock <= 0) return false
                return true
            }
        }
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Names the product the latest load asked for; fetchProduct drops any response for a different
     * slug, so a slow earlier request cannot overwrite a newer product.
     */
    private var currentSlug: String? = null
    /**
     * The pending values are held between load and the fetch result because no Content exists yet
     * to carry them.
     */
    private var pendingExpressZoneId: String? = null
    private var pendingExpressSurcharge: Double? = null
    private var pendingSupportsPickup: Boolean = false
    private var pendingPickupDescription: String? = null

    fun load(
        slug: String,
        expressZoneId: String? = null,
        expressSurcharge: Double? = null,
        supportsPickup: Boolean = false,
        pickupDescription: String? = null,
    ) {
        // With the same product already shown, nothing is refetched; only a non-blank zone updates
        // express info and switches express on, while the pickup arguments are ignored on this
        // path.
        if (slug == currentSlug && _state.value is UiState.Content) {
            // Already loaded — update express info and activate express if zone is set
            if (!expressZoneId.isNullOrBlank()) {
                setExpressInfo(expressZoneId, expressSurcharge)
                toggleExpress(true)
            }
            return
        }
        currentSlug = slug
        pendingExpressZoneId = expressZoneId
        pendingExpressSurcharge = expressSurcharge
        pendingSupportsPickup = supportsPickup
        pendingPickupDescription = pickupDescription
        // Loading is set inside the coroutine, so the state switches on the next dispatch rather
        // than during this call.
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchProduct(slug)
        }
    }

    /**
     * Keeps the current Content visible until the new one replaces it, and that replacement resets
     * selection and quantity to their defaults; does nothing before the first load.
     */
    fun refresh() {
        currentSlug?.let { slug ->
            viewModelScope.launch { fetchProduct(slug) }
        }
    }

    fun selectVariant(variant: ProductVariantDto?) {
        _state.update { s ->
            if (s is UiState.Content) s.copy(selectedVariant = variant) else s
        }
    }

    fun selectAttribute(attributeName: String, value: String) {
        _state.update { s ->
            if (s is UiState.Content) {
                val updated = s.selectedAttributes.toMutableMap()
                // An empty value removes the attribute, which makes the selection incomplete and
                // turns selectedCombination back to null.
                if (value.isEmpty()) updated.remove(attributeName)
                else updated[attributeName] = value
                s.copy(selectedAttributes = updated)
            } else s
        }
    }

    fun clearSelectedAttributes() {
        _state.update { s ->
            if (s is UiState.Content) s.copy(selectedAttributes = emptyMap()) else s
        }
    }

    /**
     * The limit is the complete combination's stock in variants mode, else the selected variant's
     * or the product's stock, with -1 meaning unlimited and capped at 100. For example, stock 5
     * and a request of 8 gives 5; stock 0 or an incomplete variant selection gives max 0, raised
     * to 1, so quantity becomes 1.
     */
    fun updateQuantity(quantity: Int) {
        _state.update { s ->
            if (s is UiState.Content) {
                val max = if (s.product.pricingMode == "variants") {
                    // Variant mode: use combination stock
                    val comboStock = s.selectedCombination?.stock ?: 0
                    comboStock
                } else {
                    // Simple mode: use variant or product stock
                    if (s.selectedVariant != null) s.selectedVariant.stock
                    else s.product.stock
                }
                val clamped = if (max == -1) quantity.coerceIn(1, 100)
                              else quantity.coerceIn(1, max.coerceAtLeast(1))
                s.copy(quantity = clamped)
            } else s
        }
    }

    // ── Express delivery ─────────────────────────────────────────────────

    fun setExpressInfo(zoneId: String?, surcharge: Double?) {
        // Only stores zone and surcharge; isExpress is changed separately through toggleExpress.
        _state.update { s ->
            if (s is UiState.Content) s.copy(expressZoneId = zoneId, expressSurcharge = surcharge) else s
        }
    }

    fun toggleExpress(enabled: Boolean) {
        _state.update { s ->
            if (s is UiState.Content) s.copy(isExpress = enabled) else s
        }
    }

    /**
     * Works from a single snapshot of the state, so selection changes made while the request runs
     * are not sent; canAddToCart is not checked here and must be checked by the caller.
     */
    fun addToCart() {
        viewModelScope.launch {
            val s = _state.value as? UiState.Content ?: return@launch
            _state.value = s.copy(isAddingToCart = true, cartMessage = null)

            // Attributes are sent only in variants mode with at least one choice; every other case
            // sends null.
            val attrs = if (s.product.pricingMode == "variants" && s.selectedAttributes.isNotEmpty()) {
                s.selectedAttributes
            } else null

            // Express mode: add through the express cart API.
            if (s.isExpress && !s.expressZoneId.isNullOrBlank()) {
                // Taken only when express is on and a non-blank zone is set; the selected variant
                // and attributes are sent the same way as on the regular path.
                val expressResult = expressApi.addToExpressCart(
                    productId = s.product.id,
                    quantity = s.quantity,
                    zoneId = s.expressZoneId,
                    variantId = s.selectedVariant?.id,
                    combination = attrs,
                )
                expressResult.fold(
                    onSuccess = { resp ->
                        _state.update { cur ->
                            if (cur is UiState.Content) {
                                // When the response reports no success, its error text is
                                // preferred over its message.
                                cur.copy(
                                    isAddingToCart = false,
                                    cartMessage = if (resp.success) "Ajouté au panier express"
                                        else (resp.error ?: resp.message),
                                )
                            } else cur
                        }
                    },
                    onFailure = { err ->
                        _state.update { cur ->
                            if (cur is UiState.Content) cur.copy(
                                isAddingToCart = false,
                                cartMessage = err.message ?: "Erreur lors de l'ajout",
                            ) else cur
                        }
                    },
                )
                // Returning here keeps the regular cart from receiving the same item as well.
                return@launch
            }

            val request = AddToCartRequest(
                productId = s.product.id,
                quantity = s.quantity,
                variantId = s.selectedVariant?.id,
                combination = attrs,
            )
            val result = api.addToCart(request)
            // A response without success shows a generic error instead of the server message.
            result.fold(
                onSuccess = { resp ->
                    _state.update { cur ->
                        if (cur is UiState.Content) cur.copy(isAddingToCart = false, cartMessage = if (resp.success) resp.message else "Erreur lors de l'ajout") else cur
                    }
                    if (resp.success) {
                        // Only a successful regular add refetches the UI config; the express path
                        // does not.
                        MarketplaceApp.instance.uiConfigManager.fetchConfig()
                    }
                },
                onFailure = { err ->
                    _state.update { cur ->
                        if (cur is UiState.Content) cur.copy(isAddingToCart = false, cartMessage = err.message ?: "Erreur lors de l'ajout") else cur
                    }
                },
            )
        }
    }

    fun clearCartMessage() {
        _state.update { s ->
            if (s is UiState.Content) s.copy(cartMessage = null) else s
        }
    }

    /**
     * Applies only to slow-delivery products with a raw strikethrough price. In variants mode the
     * raw price is treated as a ratio over displayPrice and scaled to the selected price: raw 120
     * over displayPrice 100 gives 1.2, and a combination priced 50 gives 60, shown because it
     * exceeds 50; a missing or non-positive displayPrice, or a result not above the price, gives
     * null.
     */
    fun getEffectiveStrikethroughPrice(): Double? {
        val s = _state.value as? UiState.Content ?: return null
        val raw = s.product.strikethroughPrice
        if (!s.product.isSlowDelivery || raw == null) return null
        if (s.product.pricingMode == "variants") {
            val mult = (s.product.displayPrice ?: return null).takeIf { it > 0 } ?: return null
            val refStrike = raw / mult
            val selPrice = s.selectedCombination?.price ?: s.product.displayPrice ?: 0.0
            val result = refStrike * selPrice
            return if (result > selPrice) result else null
        }
        return raw
    }

    /**
     * The base is the complete combination's price or displayPrice in variants mode, else product
     * price plus the variant's modifier. The tier with the highest minQuantity not above the
     * quantity wins: tiers at 1 and 10 with quantity 12 pick 10. A percentage tier of 10% on 19.99
     * gives 17.991, rounded to 17.99; any other tier type replaces the base with its unitPrice.
     * Express surcharge is never added.
     */
    fun getEffectivePrice(): Double {
        val s = _state.value as? UiState.Content ?: return 0.0
        val basePrice = if (s.product.pricingMode == "variants") {
            s.selectedCombination?.price ?: s.product.displayPrice ?: 0.0
        } else {
            val variantModifier = s.selectedVariant?.priceModifier ?: 0.0
            s.product.price + variantModifier
        }

        // Bulk tier pricing: override with tier price if applicable
        if (s.product.hasPriceTiers()) {
            val tier = s.product.priceTierList
                .filter { it.minQuantity <= s.quantity }
                .maxByOrNull { it.minQuantity }
            if (tier != null) {
                return if (s.product.tierType == "percentage") {
                    val pct = tier.discountPercent ?: 0.0
                    val discounted = basePrice * (1 - pct / 100)
                    Math.round(discounted * 100) / 100.0
                } else {
                    tier.unitPrice
                }
            }
        }

        return basePrice
    }

    /**
     * Without a complete selection in variants mode, this returns -1, the same unlimited marker
     * used elsewhere, if any combination is in stock, otherwise 0.
     */
    fun getMaxStock(): Int {
        val s = _state.value as? UiState.Content ?: return 0
        return if (s.product.pricingMode == "variants") {
            s.selectedCombination?.stock ?: (if (s.product.combinations.any { it.isInStock }) -1 else 0)
        } else {
            s.selectedVariant?.stock ?: s.product.stock
        }
    }

    /** Returns true if selection is complete (all attributes selected) for variant mode */
    fun isAllAttributesSelected(): Boolean {
        val s = _state.value as? UiState.Content ?: return false
        if (s.product.pricingMode != "variants") return true
        // Only the counts are compared; the selected keys are not checked against the product's
        // attribute names.
        return s.selectedAttributes.size == s.product.attributes.size
    }

    /**
     * Both branches ignore results for a slug that is no longer current. Success builds a new
     * Content, so earlier selections, quantity and cart messages are dropped, and express starts
     * enabled only when a non-blank zone was pending.
     */
    private suspend fun fetchProduct(slug: String) {
        api.getProduct(slug).fold(
            onSuccess = { resp ->
                if (slug != currentSlug) return@fold
                _state.value = UiState.Content(
                    product = resp.product,
                    relatedProducts = resp.relatedProducts,
                    isExpress = !pendingExpressZoneId.isNullOrBlank(),
                    expressZoneId = pendingExpressZoneId,
                    expressSurcharge = pendingExpressSurcharge,
                    supportsPickup = pendingSupportsPickup,
                    pickupDescription = pendingPickupDescription,
                )
            },
            onFailure = { err ->
                if (slug != currentSlug) return@fold
                _state.value = UiState.Error(err.message ?: "Erreur inconnue")
            },
        )
    }
}
