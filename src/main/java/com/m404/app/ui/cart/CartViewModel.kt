/*
 * Keeps the cart screen's state in one StateFlow of UiState and changes it from the results of
 * CartApi calls. load and refresh fetch the cart summary, and only load shows Loading first.
 * updateQuantity, removeItem and clearCart run only from Content: they set a busy flag, call the
 * API, and on success reload the summary (or go Empty after clearing) and ask uiConfigManager to
 * fetch its config. If the server refuses or the call throws, they clear the busy flag and put a
 * message in toastMessage.
 */
package com.m404.app.ui.cart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.CartApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.ShopGroupDto
import com.m404.shared.model.ValidationResult
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CartViewModel : ViewModel() {

    /**
     * The app instance's httpClient and apiCacheManager are cast to PlatformHttpClient and
     * CacheManager. Each cast throws ClassCastException when the ViewModel is created if the
     * object is of another type.
     */
    private val cartApi = CartApi(
        MarketplaceApp.getInstance().httpClient as PlatformHttpClient,
        MarketplaceApp.getInstance().apiCacheManager as CacheManager
    )

    sealed class UiState {
        data object Loading : UiState()
        // isUpdating and isClearing default to false, so every Content rebuilt by fetchCartSummary
        // starts with both cleared. toastMessage stays set until clearToastMessage or the next
        // mutation resets it.
        data class Content(
            val shopGroups: List<ShopGroupDto>,
            val subtotal: Double,
            val totalItems: Int,
            val validation: ValidationResult,
            val isUpdating: Boolean = false,
            val isClearing: Boolean = false,
            val toastMessage: String? = null
        ) : UiState()
        data class Empty(val message: String = "Votre panier est vide") : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Loading starts at construction, so the screen needs no separate first call.
     */
    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Only load shows Loading. refresh keeps the current state on screen until the new
            // summary or error replaces it.
            _state.value = UiState.Loading
            fetchCartSummary()
        }
    }

    fun refresh() {
        viewModelScope.launch { fetchCartSummary() }
    }

    fun updateQuantity(itemId: Int, quantity: Int) {
        viewModelScope.launch {
            val current = _state.value
            // Taps made while Loading, Empty or Error are ignored, so copy below always works on a
            // Content.
            if (current !is UiState.Content) return@launch
            // Clears any earlier toast so a stale message is not shown next to the new result.
            _state.value = current.copy(isUpdating = true, toastMessage = null)

            val result = cartApi.updateCartItem(itemId, quantity)
            result.fold(
                onSuccess = { response ->
                    if (response.success) {
                        // The reload replaces the whole Content, which also resets isUpdating. If
                        // the cart is now empty, the state becomes Empty instead.
                        fetchCartSummary()
                        MarketplaceApp.getInstance().uiConfigManager.fetchConfig()
                    } else {
                        // update with a type check is used because the state may have changed
                        // while the API call was suspended. A state that is no longer Content is
                        // left unchanged.
                        _state.update { state ->
                            if (state is UiState.Content) state.copy(isUpdating = false, toastMessage = response.message)
                            else state
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { state ->
                        if (state is UiState.Content) state.copy(isUpdating = false, toastMessage = e.message ?: "Erreur lors de la mise a jour")
                        else state
                    }
                }
            )
        }
    }

    fun removeItem(itemId: Int) {
        viewModelScope.launch {
            val current = _state.value
            if (current !is UiState.Content) return@launch
            // This follows the same busy, call and settle pattern as updateQuantity, with its own
            // fallback message.
            _state.value = current.copy(isUpdating = true, toastMessage = null)

            val result = cartApi.removeCartItem(itemId)
            result.fold(
                onSuccess = { response ->
                    if (response.success) {
                        fetchCartSummary()
                        MarketplaceApp.getInstance().uiConfigManager.fetchConfig()
                    } else {
                        _state.update { state ->
                            if (state is UiState.Content) state.copy(isUpdating = false, toastMessage = response.message)
                            else state
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { state ->
                        if (state is UiState.Content) state.copy(isUpdating = false, toastMessage = e.message ?: "Erreur lors de la suppression")
                        else state
                    }
                }
            )
        }
    }

    fun clearCart() {
        viewModelScope.launch {
            val current = _state.value
            if (current !is UiState.Content) return@launch
            _state.value = current.copy(isClearing = true, toastMessage = null)

            val result = cartApi.clearCart()
            result.fold(
                onSuccess = { response ->
                    if (response.success) {
                        // After a successful clear, Empty is set directly without fetching the
                        // summary again.
                        _state.value = UiState.Empty()
                        MarketplaceApp.getInstance().uiConfigManager.fetchConfig()
                    } else {
                        // isClearing is reset here, while isUpdating is never touched by
                        // clearCart.
                        _state.update { state ->
                            if (state is UiState.Content) state.copy(isClearing = false, toastMessage = response.message)
                            else state
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { state ->
                        if (state is UiState.Content) state.copy(isClearing = false, toastMessage = e.message ?: "Erreur lors du vidage")
                        else state
                    }
                }
            )
        }
    }

    /**
     * The UI calls this once it has shown the toast. For states other than Content it does
     * nothing.
     */
    fun clearToastMessage() {
        _state.update { state ->
            if (state is UiState.Content) state.copy(toastMessage = null)
            else state
        }
    }

    /**
     * Both checks must pass. Example: validation.valid true with two shop groups gives true, while
     * an empty shopGroups list or any state other than Content gives false.
     */
    fun canProceedToCheckout(): Boolean {
        val current = _state.value
        if (current !is UiState.Content) return false
        return current.validation.valid && current.shopGroups.isNotEmpty()
    }

    /**
     * A failure here replaces any Content with Error, even when the fetch follows a successful
     * mutation. An empty shopGroups list maps to Empty, whatever totalItems says.
     */
    private suspend fun fetchCartSummary() {
        val result = cartApi.getCartSummary()
        result.fold(
            onSuccess = { response ->
                if (response.shopGroups.isEmpty()) {
                    _state.value = UiState.Empty()
                } else {
                    _state.value = UiState.Content(
                        shopGroups = response.shopGroups,
                        subtotal = response.subtotal,
                        totalItems = response.totalItems,
                        validation = response.validation
                    )
                }
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur lors du chargement du panier")
            }
        )
    }
}
