/*
 * Holds the admin shop detail screen as a StateFlow of Loading, Content or Error, and sends
 * one-shot text messages through a SharedFlow. load must run first, because it records the shop id
 * that refresh, toggleStatus and fetchShop all read. Each public call launches a coroutine in
 * viewModelScope. On success, toggleStatus and the other calls end in fetchShop, which swaps in a
 * fresh Content with every flag reset, or an Error.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminShopsApi
import com.m404.shared.model.AdminShopDetailResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminShopDetailViewModel : ViewModel() {

    private val api = AdminShopsApi(MarketplaceApp.instance.httpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val data: AdminShopDetailResponse,
            val isRefreshing: Boolean = false,
            val isActioning: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * With no replay or buffer, a message emitted while nothing is collecting is dropped.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events

    private var shopId = ""

    fun load(id: String) {
        shopId = id
        viewModelScope.launch {
            // Loading is set even when retrying from Error, so a retry shows the skeleton again.
            _state.value = UiState.Loading
            fetchShop()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            (_state.value as? UiState.Content)?.let {
                _state.value = it.copy(isRefreshing = true)
            }
            fetchShop()
        }
    }

    fun toggleStatus() {
        viewModelScope.launch {
            setActioning(true)
            val result = api.updateStatus(shopId)
            result.onSuccess { resp ->
                _events.emit(resp.message)
                // isActioning is not cleared here, because the new Content built by fetchShop
                // defaults it to false. On failure no refetch happens, so the flag is cleared
                // explicitly.
                fetchShop()
            }.onFailure { e ->
                _events.emit(e.message ?: "Error")
                setActioning(false)
            }
        }
    }

    private suspend fun fetchShop() {
        // A failed fetch replaces even existing Content with Error, so a failed refresh or
        // post-toggle reload hides the data already loaded.
        api.getShop(shopId).onSuccess { resp ->
            _state.value = UiState.Content(resp)
        }.onFailure { e ->
            _state.value = UiState.Error(e.message ?: "Unknown error")
        }
    }

    /**
     * Does nothing unless the current state is Content.
     */
    private fun setActioning(value: Boolean) {
        (_state.value as? UiState.Content)?.let {
            _state.value = it.copy(isActioning = value)
        }
    }
}
