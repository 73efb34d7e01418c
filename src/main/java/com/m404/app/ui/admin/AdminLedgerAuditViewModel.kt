/*
 * Keeps the ledger audit screen's state in a StateFlow that moves between Loading, Content and
 * Error. load, refresh and selectCurrency each launch a coroutine that ends in fetchData, which
 * requests the audit and writes the result back to the flow.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminWalletsApi
import com.m404.shared.model.LedgerAuditResponse
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel de l'audit du grand livre.
 */
class AdminLedgerAuditViewModel : ViewModel() {

    /**
     * The cast throws at construction if the app's client is not a PlatformHttpClient.
     */
    private val api = AdminWalletsApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            // A full reload passes null, so any currency filter is dropped.
            _state.value = UiState.Loading
            fetchData(null)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            // From Loading or Error the refetch runs without the refreshing flag and with no
            // currency.
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }
            fetchData(currency = (current as? UiState.Content)?.selectedCurrency)
        }
    }

    /** Filtre l'audit par devise ; sans effet tant qu'aucun contenu n'est chargé. */
    fun selectCurrency(currency: String?) {
        viewModelScope.launch {
            val current = _state.value as? UiState.Content ?: return@launch
            _state.value = current.copy(selectedCurrency = currency, isRefreshing = true)
            fetchData(currency = currency)
        }
    }

    /**
     * On success the state is replaced with fresh Content and refreshing off. Any failure replaces
     * even loaded content with Error.
     */
    private suspend fun fetchData(currency: String?) {
        api.getAudit(currency)
            .onSuccess { response ->
                _state.value = UiState.Content(
                    response = response,
                    selectedCurrency = currency,
                    isRefreshing = false,
                )
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val response: LedgerAuditResponse,
            val selectedCurrency: String? = null,
            val isRefreshing: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }
}
