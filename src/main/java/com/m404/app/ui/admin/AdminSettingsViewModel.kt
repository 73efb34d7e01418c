/*
 * Backs an admin settings form by loading settings from AdminSettingsApi into a UiState flow,
 * letting the UI edit fields, validating them locally and sending an update request. The state
 * starts as Loading, then becomes Content or Error after each fetch. Field setters and save act
 * only while the state is Content, so they do nothing until a successful load or refresh. One-off
 * feedback after a successful save is sent through the events flow rather than the state.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminSettingsApi
import com.m404.shared.model.AdminSettingsUpdateRequest
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminSettingsViewModel : ViewModel() {

    /**
     * The `as` cast throws ClassCastException when the view model is built if the app's httpClient
     * is not a PlatformHttpClient.
     */
    private val api = AdminSettingsApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        // Numeric settings are kept as strings so that partial input such as "0." can be typed.
        // They are parsed only in save.
        data class Content(
            val siteName: String = "",
            val commissionRate: String = "",
            val escrowAutoReleaseDays: String = "",
            val maintenanceMode: Boolean = false,
            val maintenanceMessage: String = "",
            val isSaving: Boolean = false,
            val isRefreshing: Boolean = false,
            val error: String? = null,
        ) : UiState()

        data class Error(val message: String) : UiState()
    }

    sealed class Event {
        data class ShowSnackbar(val message: String) : Event()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * With no replay, an event emitted while nothing is collecting is lost rather than delivered
     * later.
     */
    private val _events = MutableSharedFlow<Event>()
    val events: SharedFlow<Event> = _events

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchData()
        }
    }

    /**
     * Sets isRefreshing only when Content is already shown. Whether it succeeds or fails,
     * fetchData then replaces the whole state, so unsaved edits are dropped and isRefreshing goes
     * back to its false default.
     */
    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }
            fetchData()
        }
    }

    /**
     * A failure replaces any current Content with Error, even during a refresh, so the form
     * disappears instead of showing an inline error.
     */
    private suspend fun fetchData() {
        api.getSettings().fold(
            onSuccess = { data ->
                val s = data.settings
                _state.value = UiState.Content(
                    siteName = s.siteName,
                    commissionRate = s.commissionRate.toString(),
                    escrowAutoReleaseDays = s.escrowAutoReleaseDays.toString(),
                    maintenanceMode = s.maintenanceMode,
                    maintenanceMessage = s.maintenanceMessage,
                )
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
        )
    }

    fun setSiteName(value: String) { updateContent { copy(siteName = value) } }
    fun setCommissionRate(value: String) { updateContent { copy(commissionRate = value) } }
    fun setEscrowDays(value: String) { updateContent { copy(escrowAutoReleaseDays = value) } }
    fun setMaintenanceMode(value: Boolean) { updateContent { copy(maintenanceMode = value) } }
    fun setMaintenanceMessage(value: String) { updateContent { copy(maintenanceMessage = value) } }

    /**
     * `update` retries the lambda until its compare-and-set succeeds. Any state other than Content
     * is returned unchanged, which makes the setters no-ops.
     */
    private fun updateContent(transform: UiState.Content.() -> UiState.Content) {
        _state.update { current ->
            if (current is UiState.Content) current.transform() else current
        }
    }

    fun save() {
        // Reads one snapshot. Edits made after this point, including during the save, are not part
        // of the request.
        val current = _state.value as? UiState.Content ?: return

        // Validation
        if (current.siteName.isBlank()) {
            updateContent { copy(error = "Le nom du site est requis") }
            return
        }
        // Both the length check and the blank check use the untrimmed name, although the request
        // sends the trimmed one.
        if (current.siteName.length > 100) {
            updateContent { copy(error = "Le nom du site ne doit pas depasser 100 caracteres") }
            return
        }
        // The rate is a fraction: "0.15" passes, but "15" fails because it is above 1.
        val commission = current.commissionRate.toDoubleOrNull()
        if (commission == null || commission < 0 || commission > 1) {
            updateContent { copy(error = "Le taux de commission doit etre entre 0 et 1") }
            return
        }
        val escrowDays = current.escrowAutoReleaseDays.toIntOrNull()
        // "7" passes, "0" and "31" fail the range check, and "7.5" fails because toIntOrNull
        // returns null.
        if (escrowDays == null || escrowDays < 1 || escrowDays > 30) {
            updateContent { copy(error = "Les jours escrow doivent etre entre 1 et 30") }
            return
        }
        if (current.maintenanceMessage.length > 500) {
            updateContent { copy(error = "Le message de maintenance ne doit pas depasser 500 caracteres") }
            return
        }

        val request = AdminSettingsUpdateRequest(
            siteName = current.siteName.trim(),
            commissionRate = commission,
            escrowAutoReleaseDays = escrowDays,
            maintenanceMode = current.maintenanceMode,
            maintenanceMessage = current.maintenanceMessage.trim(),
        )

        viewModelScope.launch {
            // Clears any earlier validation error only once all checks have passed.
            updateContent { copy(isSaving = true, error = null) }
            api.updateSettings(request).fold(
                onSuccess = { resp ->
                    if (resp.success) {
                        val s = resp.settings
                        if (s != null) {
                            // Rebuilds the form from the server's values, which resets error to
                            // null and isRefreshing to false.
                            _state.value = UiState.Content(
                                siteName = s.siteName,
                                commissionRate = s.commissionRate.toString(),
                                escrowAutoReleaseDays = s.escrowAutoReleaseDays.toString(),
                                maintenanceMode = s.maintenanceMode,
                                maintenanceMessage = s.maintenanceMessage,
                                isSaving = false,
                            )
                        } else {
                            updateContent { copy(isSaving = false) }
                        }
                        // A blank server message falls back to the default confirmation text.
                        _events.emit(Event.ShowSnackbar(resp.message.ifBlank { "Parametres mis a jour" }))
                    } else {
                        // A rejected save keeps the user's edits and shows the server message as
                        // the error.
                        updateContent { copy(isSaving = false, error = resp.message) }
                    }
                },
                onFailure = { e ->
                    updateContent { copy(isSaving = false, error = e.message) }
                }
            )
        }
    }
}
