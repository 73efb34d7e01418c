/*
 * Keeps the admin dashboard screen state in a single StateFlow, fed by a dashboard request and an
 * optional wallet-health poll. load and refresh both run fetchDashboard, which replaces the state
 * with Content or Error. Wallet health lives inside Content and is carried over on each dashboard
 * reload. The poll merges its results into the current Content through updateWalletHealth, so
 * results that arrive while the state is Loading or Error are dropped. Polling starts only when
 * asked for and ends on stopWalletHealthPolling or when the view model is cleared.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.util.Constants
import com.m404.shared.api.AdminDashboardApi
import com.m404.shared.model.AdminDashboardResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class AdminDashboardViewModel : ViewModel() {

    sealed class WalletHealthState {
        object Loading : WalletHealthState()
        data class Loaded(val wallets: Map<String, WalletHealthEntry>) : WalletHealthState()
        data class Error(val message: String) : WalletHealthState()
    }

    sealed class UiState {
        object Loading : UiState()
        data class Content(
            val data: AdminDashboardResponse,
            val isRefreshing: Boolean = false,
            val walletHealth: WalletHealthState = WalletHealthState.Loading
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val api = AdminDashboardApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )
    private val http = MarketplaceApp.instance.httpClient
    /**
     * Unknown keys are skipped, and null or unknown enum values fall back to a property's default
     * where one exists, so extra server fields don't fail the wallet-health decode.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Holds the one polling coroutine; it is null when polling is stopped.
     */
    private var walletHealthJob: Job? = null

    fun load() {
        viewModelScope.launch {
            // Unlike refresh, load swaps any shown content for the full-screen Loading state.
            _state.value = UiState.Loading
            fetchDashboard()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            // Only Content gets the refreshing flag; a Loading or Error state stays as it is until
            // the fetch ends.
            if (current is UiState.Content) _state.value = current.copy(isRefreshing = true)
            fetchDashboard()
        }
    }

    fun startWalletHealthPolling() {
        // A second call while the loop is running does nothing, so only one poll runs at a time.
        if (walletHealthJob?.isActive == true) return
        walletHealthJob = viewModelScope.launch {
            // The first fetch runs at once, then one every 30 000 ms; cancelling the job ends the
            // loop at delay.
            while (isActive) {
                fetchWalletHealth()
                delay(30_000)
            }
        }
    }

    fun stopWalletHealthPolling() {
        walletHealthJob?.cancel()
        walletHealthJob = null
    }

    private suspend fun fetchDashboard() {
        api.getDashboard()
            .onSuccess { data ->
                val existing = (_state.value as? UiState.Content)?.walletHealth ?: WalletHealthState.Loading
                _state.value = UiState.Content(data, isRefreshing = false, walletHealth = existing)
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }

    private suspend fun fetchWalletHealth() {
        try {
            val url = "${Constants.BASE_URL}/api/v1/wallet/health"
            when (val result = http.get(url)) {
                is com.m404.shared.network.HttpResult.Success -> {
                    val parsed = json.decodeFromString(
                        MapSerializer(
                            String.serializer(),
                            WalletHealthEntry.serializer()
                        ),
                        result.body
                    )
                    updateWalletHealth(WalletHealthState.Loaded(parsed))
                }
                is com.m404.shared.network.HttpResult.Error -> {
                    updateWalletHealth(WalletHealthState.Error("HTTP ${result.code}"))
                }
                is com.m404.shared.network.HttpResult.Unauthorized -> updateWalletHealth(WalletHealthState.Error("HTTP 401"))
                // A NotModified response keeps the last known wallet health.
                com.m404.shared.network.HttpResult.NotModified -> {}
            }
        } catch (e: CancellationException) {
            // Rethrown so that stopping the poll cancels the loop instead of being caught below
            // and shown as a wallet-health error.
            throw e
        } catch (e: Exception) {
            updateWalletHealth(WalletHealthState.Error(e.message ?: "Erreur"))
        }
    }

    private fun updateWalletHealth(health: WalletHealthState) {
        // Drops the update when no Content is shown.
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(walletHealth = health)
    }

    override fun onCleared() {
        super.onCleared()
        stopWalletHealthPolling()
    }
}
