/*
 * Holds the vendor shop screen state in a StateFlow that moves between Loading, Content and Error.
 * load and refresh both end in fetchShop, which replaces the whole state with new Content or an
 * Error. While that runs, refresh keeps the current content on screen with a refreshing flag.
 * toggleVacation shows the requested vacation setting at once, then overwrites it with the
 * server's answer or sets it back on failure.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.app.data.api.VendorDashboardApi
import com.m404.shared.model.VendorShopDto
import com.m404.shared.model.VendorShopResponse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorShopViewModel : ViewModel() {

    private val api = VendorDashboardApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager,
    )

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val hasShop: Boolean,
            val shop: VendorShopDto?,
            val isRefreshing: Boolean = false,
            val vacationToggling: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchShop()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            (_state.value as? UiState.Content)?.let {
                // Only Content gets the flag; from Loading or Error the state is left as is. The
                // Content that fetchShop builds has isRefreshing false by default.
                _state.value = it.copy(isRefreshing = true)
            }
            fetchShop()
        }
    }

    fun toggleVacation(isVacation: Boolean, message: String?) {
        viewModelScope.launch {
            // Does nothing unless Content with a non-null shop is currently shown.
            val current = _state.value as? UiState.Content ?: return@launch
            val shop = current.shop ?: return@launch

            // Optimistic update
            _state.value = current.copy(
                shop = shop.copy(isVacation = isVacation, vacationMessage = if (isVacation) message else null),
                vacationToggling = true,
            )

            // On success the server's vacation values replace the optimistic ones. On failure
            // isVacation becomes the opposite of the requested value, and the message returns to
            // the one held before the toggle. Either way vacationToggling ends false.
            val result = api.toggleVacation(isVacation, message)
            result.onSuccess { vacationResult ->
                (_state.value as? UiState.Content)?.let { c ->
                    c.shop?.let { s ->
                        _state.value = c.copy(
                            shop = s.copy(
                                isVacation = vacationResult.isVacation,
                                vacationMessage = vacationResult.vacationMessage,
                            ),
                            vacationToggling = false,
                        )
                    }
                }
            }.onFailure {
                // Revert optimistic update
                (_state.value as? UiState.Content)?.let { c ->
                    c.shop?.let { s ->
                        _state.value = c.copy(
                            shop = s.copy(isVacation = !isVacation, vacationMessage = shop.vacationMessage),
                            vacationToggling = false,
                        )
                    }
                }
            }
        }
    }

    private suspend fun fetchShop() {
        // A new Content is built, so the refreshing and toggling flags reset to false; an
        // exception without a message yields the fixed fallback text.
        api.getShop()
            .onSuccess { response: VendorShopResponse ->
                _state.value = UiState.Content(
                    hasShop = response.hasShop,
                    shop = response.shop,
                )
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }
}
