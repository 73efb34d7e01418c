/*
 * Holds the state of one catalog product screen in a single StateFlow. load fetches the product
 * with its related items and replaces the state with Content or Error. The other calls change only
 * a Content state and leave Loading or Error as they are. addToCart marks a nested add-to-cart
 * status as Loading and posts a request. It then writes Success or Error into whatever Content is
 * current when the reply arrives.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogAddToCartRequest
import com.m404.shared.model.CatalogProductDetailDto
import com.m404.shared.model.CatalogProductSummaryDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorCatalogProductViewModel : ViewModel() {

    /**
     * The cast throws ClassCastException at construction if the app-wide client is not a
     * PlatformHttpClient.
     */
    private val api = VendorCatalogApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        object Loading : UiState()
        // load sets only product and related items, so every reload resets quantity to 1, clears
        // the variant and sets the add-to-cart status to Idle.
        data class Content(
            val product: CatalogProductDetailDto,
            val relatedProducts: List<CatalogProductSummaryDto> = emptyList(),
            val selectedVariantId: Int? = null,
            val quantity: Int = 1,
            val addToCartState: AddToCartState = AddToCartState.Idle,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    sealed class AddToCartState {
        object Idle : AddToCartState()
        object Loading : AddToCartState()
        data class Success(val message: String) : AddToCartState()
        data class Error(val message: String) : AddToCartState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load(slug: String) {
        viewModelScope.launch {
            // Setting Loading first drops any earlier Content, so the screen shows loading again
            // on a repeat call.
            _state.value = UiState.Loading
            api.getProduct(slug)
                .onSuccess { response ->
                    _state.value = UiState.Content(
                        product = response.product,
                        relatedProducts = response.relatedProducts,
                    )
                }
                .onFailure { e ->
                    _state.value = UiState.Error(e.message ?: "Erreur inconnue")
                }
        }
    }

    fun setQuantity(qty: Int) {
        // Out-of-range input is clamped, e.g. 0 becomes 1 and 1500 becomes 999.
        _state.update { if (it is UiState.Content) it.copy(quantity = qty.coerceIn(1, 999)) else it }
    }

    fun selectVariant(variantId: Int?) {
        _state.update { if (it is UiState.Content) it.copy(selectedVariantId = variantId) else it }
    }

    fun addToCart() {
        val current = _state.value
        // Returns early when no product is loaded or a request is already pending, so repeated
        // taps do not send duplicate requests.
        if (current !is UiState.Content || current.addToCartState is AddToCartState.Loading) return

        _state.update { if (it is UiState.Content) it.copy(addToCartState = AddToCartState.Loading) else it }

        viewModelScope.launch {
            // The request is built from the state captured before the call started
            val request = CatalogAddToCartRequest(
                current.product.id,
                current.quantity,
                current.selectedVariantId,
            )
            // A failed Result means the call itself failed. A successful Result can still carry
            // success = false from the server.
            api.addToCart(request)
                .onSuccess { response ->
                    if (response.success) {
                        // Each update checks for Content because a load started meanwhile may have
                        // replaced the state, in which case the reply is discarded.
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                addToCartState = AddToCartState.Success(
                                    response.message ?: "Ajoute au panier"
                                )
                            ) else it
                        }
                    } else {
                        // Server refusal uses its error text, or a generic fallback when it is
                        // null.
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                addToCartState = AddToCartState.Error(
                                    response.error ?: "Erreur"
                                )
                            ) else it
                        }
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // Transport or parsing failure uses the exception message, or the same
                        // fallback.
                        if (it is UiState.Content) it.copy(
                            addToCartState = AddToCartState.Error(e.message ?: "Erreur")
                        ) else it
                    }
                }
        }
    }

    fun clearAddToCartState() {
        // Returns the add-to-cart status to Idle so a shown message is not shown again. It has no
        // effect outside Content.
        _state.update { (it as? UiState.Content)?.copy(addToCartState = AddToCartState.Idle) ?: it }
    }
}
