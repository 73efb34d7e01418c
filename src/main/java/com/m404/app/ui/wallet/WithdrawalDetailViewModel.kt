/*
 * Fetches one withdrawal's detail through WalletApi and exposes it as a StateFlow of Loading,
 * Content or Error. load stores the currency and id and always starts from Loading. refresh asks
 * again for the stored pair with the third argument set to true. While it waits, refresh keeps any
 * content on screen with a refreshing flag. load must run first, because refresh only reads the
 * stored pair.
 */
package com.m404.app.ui.wallet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.WalletApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.WithdrawalDetailResponse
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class WithdrawalDetailViewModel : ViewModel() {

    /**
     * Built once from the app singleton's client and cache; the casts throw if those objects have
     * other types.
     */
    private val api = WalletApi(
        MarketplaceApp.getInstance().httpClient as PlatformHttpClient,
        MarketplaceApp.getInstance().apiCacheManager as CacheManager,
    )

    sealed class UiState {
        data object Loading : UiState()
        data class Content(val detail: WithdrawalDetailResponse, val isRefreshing: Boolean = false) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Empty until load runs, so a refresh before any load requests an empty currency and id.
     */
    private var currentCurrency = ""
    private var currentId = ""

    fun load(currency: String, id: String) {
        currentCurrency = currency
        currentId = id
        viewModelScope.launch {
            // Set inside the coroutine, so every load, retries included, replaces the shown
            // content with Loading.
            _state.value = UiState.Loading
            api.getWithdrawalDetail(currency, id)
                .onSuccess { _state.value = UiState.Content(it) }
                .onFailure { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Snapshot taken before the request: from Loading or Error there is no flag to set,
            // and a failure turns into Error.
            val current = _state.value as? UiState.Content
            if (current != null) {
                _state.value = current.copy(isRefreshing = true)
            }
            // Bypass the cache; on failure keep the shown content if there is any
            api.getWithdrawalDetail(currentCurrency, currentId, true)
                .onSuccess { _state.value = UiState.Content(it) }
                .onFailure {
                    // Example: Content(d, false) becomes Content(d, true), then Content(d, false)
                    // on failure; on success it becomes Content(new) with isRefreshing false by
                    // default.
                    if (current != null) _state.value = current.copy(isRefreshing = false)
                    else _state.value = UiState.Error(it.message ?: "Erreur inconnue")
                }
        }
    }
}
