package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminWalletsApi
import com.m404.shared.model.AdminWalletOverviewResponse
import com.m404.shared.model.DaemonHealthDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The platform's wallets: the admin's commissions, the escrows held, the rates, the chains' health and the latest transactions. */
class AdminWalletsViewModel : ViewModel() {

    private val api = AdminWalletsApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val overview: AdminWalletOverviewResponse,
            val health: Map<String, DaemonHealthDto> = emptyMap(),
            val isRefreshing: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchData()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            (_state.value as? UiState.Content)?.let { _state.value = it.copy(isRefreshing = true) }
            fetchData()
        }
    }

    /** The overview decides the screen; the chains' health is shown when it answers, left out when it fails. */
    private suspend fun fetchData() {
        api.getOverview().fold(
            onSuccess = { overview -> _state.value = UiState.Content(overview, api.getHealth().getOrDefault(emptyMap())) },
            onFailure = { e -> _state.value = UiState.Error(e.message ?: "Erreur inconnue") },
        )
    }
}
