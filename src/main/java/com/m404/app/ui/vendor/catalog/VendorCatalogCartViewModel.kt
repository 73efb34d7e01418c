/*
 * Holds the vendor catalog cart screen state in a StateFlow and changes it through
 * VendorCatalogApi calls launched in viewModelScope. Successful calls end in fetchCart, which
 * replaces the whole state with a fresh Content built from the server response, or with Error on
 * failure. Refresh, quantity and removal paths otherwise only adjust an existing Content (refresh
 * flag, toast text) and leave Loading or Error as they are.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogCartItemDto
import com.m404.shared.model.VendorCatalogCartResponse
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel pour l'écran panier catalogue fournisseur.
 * Gère : charger panier, modifier quantité, supprimer, rafraîchir.
 */
class VendorCatalogCartViewModel : ViewModel() {

    /**
     * The app-wide client is cast to PlatformHttpClient, so building this ViewModel throws
     * ClassCastException if the client is another type.
     */
    private val api = VendorCatalogApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient
    )

    /**
     * Content's defaults let fetchCart omit isRefreshing and toastMessage, so every successful
     * fetch resets them to false and null.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val items: List<CatalogCartItemDto> = emptyList(),
            val subtotal: Double = 0.0,
            val itemCount: Int = 0,
            val isRefreshing: Boolean = false,
            val toastMessage: String? = null
        ) : UiState()
    }

    /**
     * Starts in Loading so the screen shows progress until the first fetch completes.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            // Unlike refresh, load hides any shown cart behind Loading before fetching.
            _state.value = UiState.Loading
            fetchCart()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Only Content gets the refreshing flag; from Loading or Error the state stays as is
            // while the fetch still runs.
            _state.update { (it as? UiState.Content)?.copy(isRefreshing = true) ?: it }
            fetchCart()
        }
    }

    fun updateQuantity(itemId: Int, quantity: Int) {
        viewModelScope.launch {
            // A reply with success false shows resp.error, a transport failure shows the exception
            // message, and both fall back to "Erreur". Only Content receives the toast.
            api.updateCartItem(itemId, quantity)
                .onSuccess { resp ->
                    if (resp.success) fetchCart()
                    else _state.update {
                        (it as? UiState.Content)?.copy(
                            toastMessage = resp.error ?: "Erreur"
                        ) ?: it
                    }
                }
                .onFailure { e ->
                    _state.update {
                        (it as? UiState.Content)?.copy(
                            toastMessage = e.message ?: "Erreur"
                        ) ?: it
                    }
                }
        }
    }

    fun removeItem(itemId: Int) {
        viewModelScope.launch {
            api.removeCartItem(itemId)
                .onSuccess { resp ->
                    if (resp.success) {
                        // The item is dropped locally before the reload; for example, items with
                        // ids [3, 7] and itemId 7 leave [3].
                        _state.update { current ->
                            val content = current as? UiState.Content
                            content?.copy(
                                items = content.items.filterNot { it.id == itemId },
                                toastMessage = "Article supprime"
                            ) ?: current
                        }
                        fetchCart()
                    } else {
                        _state.update {
                            (it as? UiState.Content)?.copy(
                                toastMessage = resp.error ?: "Erreur"
                            ) ?: it
                        }
                    }
                }
                .onFailure { e ->
                    _state.update {
                        (it as? UiState.Content)?.copy(
                            toastMessage = e.message ?: "Erreur"
                        ) ?: it
                    }
                }
        }
    }

    fun clearToastMessage() {
        _state.update { (it as? UiState.Content)?.copy(toastMessage = null) ?: it }
    }

    /**
     * A failure here replaces even a shown Content with Error, so a failed refresh drops the
     * displayed list.
     */
    private suspend fun fetchCart() {
        api.getCart()
            .onSuccess { resp: VendorCatalogCartResponse ->
                _state.value = UiState.Content(
                    items = resp.items,
                    subtotal = resp.subtotal,
                    itemCount = resp.itemCount
                )
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }
}
