/*
 * Holds the vendor's express zone list as one observable state and changes it in coroutines tied
 * to the view model. load and refresh both end in fetchZones, which replaces the state with
 * Content or Error; load shows Loading first, while refresh keeps the current list on screen.
 * deleteZone and clearToastMessage only edit an existing Content state and leave Loading or Error
 * untouched.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorExpressZoneApi
import com.m404.shared.model.CommissionInfoDto
import com.m404.shared.model.ExpressZoneDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Vendor Express Zone List screen.
 */
class VendorExpressZoneListViewModel : ViewModel() {

    /**
     * The shared client must be a PlatformHttpClient, otherwise this cast throws when the view
     * model is created.
     */
    private val api = VendorExpressZoneApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient
    )

    sealed class UiState {
        data object Loading : UiState()
        // toastMessage holds a one-shot message until clearToastMessage sets it back to null.
        data class Content(
            val zones: List<ExpressZoneDto>,
            val commissionInfo: CommissionInfoDto? = null,
            val isRefreshing: Boolean = false,
            val toastMessage: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchZones()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // From Loading or Error the state stays as it is, but the fetch below still runs.
            _state.update { current ->
                if (current is UiState.Content) {
                    // isRefreshing is never reset here; fetchZones builds a fresh Content whose
                    // default is false.
                    current.copy(isRefreshing = true)
                } else current
            }
            fetchZones()
        }
    }

    fun deleteZone(zoneId: String) {
        viewModelScope.launch {
            api.deleteZone(zoneId).fold(
                onSuccess = { response ->
                    if (response.success) {
                        _state.update { current ->
                            if (current is UiState.Content) {
                                current.copy(
                                    zones = current.zones.filter { it.id != zoneId },
                                    toastMessage = response.message.ifEmpty { "Zone supprimee" }
                                )
                            } else current
                        }
                    } else {
                        _state.update { current ->
                            if (current is UiState.Content) {
                                current.copy(
                                    toastMessage = response.error ?: "Erreur"
                                )
                            } else current
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { current ->
                        if (current is UiState.Content) {
                            current.copy(
                                toastMessage = e.message ?: "Erreur"
                            )
                        } else current
                    }
                }
            )
        }
    }

    fun clearToastMessage() {
        _state.update { current ->
            if (current is UiState.Content) {
                current.copy(toastMessage = null)
            } else current
        }
    }

    /**
     * Overwrites the whole state, so a pending toast or refreshing flag is dropped.
     */
    private suspend fun fetchZones() {
        api.getZones().fold(
            onSuccess = { response ->
                _state.value = UiState.Content(
                    zones = response.zones,
                    commissionInfo = response.commissionInfo
                )
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
        )
    }
}
