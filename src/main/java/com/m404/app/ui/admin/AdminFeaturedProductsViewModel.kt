/*
 * Runs an admin screen for featured products. load and refresh fetch products, keep only the
 * featured ones in position order, and publish the result as Loading, Content, Empty or Error
 * through state. moveUp and moveDown reorder the Content list in memory and set hasChanges, which
 * save needs before it sends the order to the server. Server messages and failures go out on
 * events as one-off strings and do not change state.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminProductsApi
import com.m404.shared.model.AdminProductReorderItem
import com.m404.shared.model.AdminProductSummaryDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminFeaturedProductsViewModel : ViewModel() {
    private val api = AdminProductsApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val products: List<AdminProductSummaryDto>,
            val isRefreshing: Boolean = false,
            val isSaving: Boolean = false,
            val hasChanges: Boolean = false,
        ) : UiState()
        data object Empty : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * There is no replay, so a message emitted while nothing is collecting is not kept for later
     * collectors.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchFeatured()
        }
    }

    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            viewModelScope.launch {
                // Refreshing keeps the current list on screen. fetchFeatured then replaces it with
                // a new Content whose flags are all false, so any unsaved reorder is lost.
                _state.value = current.copy(isRefreshing = true)
                fetchFeatured()
            }
        } else {
            load()
        }
    }

    fun moveUp(index: Int) {
        val current = _state.value as? UiState.Content ?: return
        if (index <= 0) return
        val list = current.products.toMutableList()
        // Removing the item and inserting it one slot earlier swaps it with the item before it.
        // For example, index 2 in [A,B,C] gives [A,C,B].
        list.add(index - 1, list.removeAt(index))
        _state.value = current.copy(products = list, hasChanges = true)
    }

    fun moveDown(index: Int) {
        val current = _state.value as? UiState.Content ?: return
        // The last item has nothing after it. With three products, index 2 returns here.
        if (index >= current.products.size - 1) return
        val list = current.products.toMutableList()
        list.add(index + 1, list.removeAt(index))
        _state.value = current.copy(products = list, hasChanges = true)
    }

    fun removeFeatured(id: String) {
        viewModelScope.launch {
            api.toggleFeatured(id)
                .onFailure { _events.emit(it.message ?: "Error") }
                .onSuccess { response ->
                    _events.emit(response.message)
                    // Exits if the state stopped being Content while the request was running.
                    val current = _state.value as? UiState.Content ?: return@launch
                    val updated = current.products.filter { it.id != id }
                    if (updated.isEmpty()) {
                        _state.value = UiState.Empty
                    } else {
                        _state.value = current.copy(products = updated)
                    }
                }
        }
    }

    fun save() {
        val current = _state.value as? UiState.Content ?: return
        if (!current.hasChanges) return

        viewModelScope.launch {
            _state.value = current.copy(isSaving = true)
            // Positions are 1-based, so the first product is sent as position 1.
            val items = current.products.mapIndexed { index, product ->
                AdminProductReorderItem(id = product.id, position = index + 1)
            }
            api.reorderFeatured(items)
                .onFailure { error ->
                    _events.emit(error.message ?: "Error")
                    // Puts back the snapshot taken before saving. hasChanges stays true, so save
                    // can be tried again.
                    _state.value = current.copy(isSaving = false)
                }
                .onSuccess { response ->
                    _events.emit(response.message)
                    // Copies the positions that were just sent onto the local products, so
                    // featuredPosition matches without fetching again.
                    val updatedProducts = current.products.mapIndexed { index, product ->
                        product.copy(featuredPosition = index + 1)
                    }
                    _state.value = current.copy(products = updatedProducts, isSaving = false, hasChanges = false)
                }
        }
    }

    private suspend fun fetchFeatured() {
        // Only the first page is requested, so featured products are taken from that page alone.
        api.getProducts(page = 1)
            .onSuccess { response ->
                val featured = response.products
                    .filter { it.isFeatured }
                    .sortedBy { it.featuredPosition ?: Int.MAX_VALUE }
                if (featured.isEmpty()) _state.value = UiState.Empty
                else _state.value = UiState.Content(products = featured)
            }
            .onFailure { _state.value = UiState.Error(it.message ?: "Unknown error") }
    }
}
