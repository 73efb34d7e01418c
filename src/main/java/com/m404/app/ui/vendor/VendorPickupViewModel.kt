/*
 * Drives a vendor screen that lists pending pickups and confirms them by QR token or short code,
 * exposing everything through one StateFlow of UiState. load and refresh go through fetchPickups,
 * which replaces the whole state with Content or Error. A confirmation marks isConfirming, reports
 * a toast message and, on success, refetches bypassing the cache. The dialog and toast helpers
 * edit only a Content state and leave Loading or Error unchanged.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorPickupApi
import com.m404.shared.model.PendingPickupDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorPickupViewModel : ViewModel() {

    /**
     * Built from the MarketplaceApp singleton's HTTP client and cache manager, so
     * MarketplaceApp.instance must be set before this view model is created.
     */
    private val api = VendorPickupApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager,
    )

    sealed class UiState {
        data object Loading : UiState()

        // Flags default to off, so each fresh Content from fetchPickups starts with them cleared;
        // for example, isRefreshing set to true by refresh returns to false once the list arrives.
        data class Content(
            val pickups: List<PendingPickupDto>,
            val isRefreshing: Boolean = false,
            val isConfirming: Boolean = false,
            val toastMessage: String? = null,
            val showCodeDialog: Boolean = false,
            val codeDialogPickupId: String? = null,
        ) : UiState()

        data class Error(val message: String) : UiState()
    }

    /**
     * Stays Loading until the first fetch completes.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            // Switching to Loading hides any list already shown, whereas refresh keeps the list
            // visible and only sets isRefreshing.
            _state.value = UiState.Loading
            fetchPickups()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Only Content gets the flag; from Loading or Error the state stays as it is until the
            // fetch result replaces it.
            _state.update { if (it is UiState.Content) it.copy(isRefreshing = true) else it }
            fetchPickups(forceRefresh = true)
        }
    }

    fun confirmByQr(qrToken: String) {
        viewModelScope.launch {
            _state.update { if (it is UiState.Content) it.copy(isConfirming = true) else it }
            // A response with success false is a rejection handled in the else branch, separate
            // from a failed call, which lands in onFailure.
            api.confirmByQr(qrToken)
                .onSuccess { response ->
                    if (response.success) {
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                isConfirming = false,
                                toastMessage = response.message ?: "Retrait confirme",
                            ) else it
                        }
                        // Forced refetch skips the cache so the list reflects the confirmation.
                        fetchPickups(forceRefresh = true)
                    } else {
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                isConfirming = false,
                                toastMessage = response.error ?: "Code QR invalide",
                            ) else it
                        }
                    }
                }
                .onFailure { e ->
                    _state.update {
                        if (it is UiState.Content) it.copy(
                            isConfirming = false,
                            toastMessage = e.message ?: "Erreur de connexion",
                        ) else it
                    }
                }
        }
    }

    fun confirmByCode(shortCode: String) {
        viewModelScope.launch {
            _state.update {
                // The code dialog is closed in the same update that marks confirming.
                if (it is UiState.Content) it.copy(isConfirming = true, showCodeDialog = false) else it
            }
            api.confirmByCode(shortCode)
                .onSuccess { response ->
                    if (response.success) {
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                isConfirming = false,
                                toastMessage = response.message ?: "Retrait confirme",
                            ) else it
                        }
                        fetchPickups(forceRefresh = true)
                    } else {
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                isConfirming = false,
                                toastMessage = response.error ?: "Code invalide ou expire",
                            ) else it
                        }
                    }
                }
                .onFailure { e ->
                    _state.update {
                        if (it is UiState.Content) it.copy(
                            isConfirming = false,
                            toastMessage = e.message ?: "Erreur de connexion",
                        ) else it
                    }
                }
        }
    }

    /**
     * confirmByCode sends only the short code, so codeDialogPickupId is kept in state but never
     * passed to the API.
     */
    fun showCodeDialog(pickupId: String) {
        _state.update {
            if (it is UiState.Content) it.copy(showCodeDialog = true, codeDialogPickupId = pickupId) else it
        }
    }

    fun hideCodeDialog() {
        _state.update {
            if (it is UiState.Content) it.copy(showCodeDialog = false, codeDialogPickupId = null) else it
        }
    }

    fun clearToastMessage() {
        _state.update { if (it is UiState.Content) it.copy(toastMessage = null) else it }
    }

    /**
     * Overwrites the state outright, so a failure shows Error even if a list was on screen, with a
     * fallback message when the exception has none.
     */
    private suspend fun fetchPickups(forceRefresh: Boolean = false) {
        api.getPendingPickups(forceRefresh)
            .onSuccess { response ->
                _state.value = UiState.Content(pickups = response.pendingPickups)
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }
}
