/*
 * Holds the state of an admin screen for one user: it loads that user by id, refreshes it, and
 * runs role, ban, unban and two-factor reset actions against the API. The screen reads state,
 * which moves from Loading to Content or Error, and reads events for one-off result messages.
 * Every action marks the Content as busy, calls the API, and on success fetches the user again.
 * load must run first, because every later call uses the userId it stores.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminUsersApi
import com.m404.shared.model.AdminUserDetailResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminUserDetailViewModel : ViewModel() {

    private val api = AdminUsersApi(MarketplaceApp.instance.httpClient)

    /**
     * Content keeps its data while the isRefreshing or isActioning flag is set, so the screen can
     * go on showing the user; Error replaces it entirely.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val data: AdminUserDetailResponse,
            val isRefreshing: Boolean = false,
            val isActioning: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * The flow has no replay and no buffer, so a message emitted while nothing collects is
     * dropped.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events

    private var userId: String = ""

    /**
     * Unlike refresh, this discards any shown Content and goes back to Loading.
     */
    fun load(id: String) {
        userId = id
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchUser()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            (_state.value as? UiState.Content)?.let {
                _state.value = it.copy(isRefreshing = true)
            }
            fetchUser()
        }
    }

    fun updateRole(role: String) {
        viewModelScope.launch {
            setActioning(true)
            // Only the failure path resets isActioning. On success, fetchUser replaces the whole
            // state first: emit waits while an earlier message still shows, and the screen must
            // not wait with it.
            api.updateRole(userId, role)
                .onSuccess { fetchUser(); _events.emit(it.message) }
                .onFailure { setActioning(false); _events.emit(it.message ?: "Erreur") }
        }
    }

    fun banUser(reason: String, duration: Int?) {
        viewModelScope.launch {
            setActioning(true)
            api.banUser(userId, reason, duration)
                .onSuccess { fetchUser(); _events.emit(it.message) }
                .onFailure { setActioning(false); _events.emit(it.message ?: "Erreur") }
        }
    }

    fun unbanUser() {
        viewModelScope.launch {
            setActioning(true)
            api.unbanUser(userId)
                .onSuccess { fetchUser(); _events.emit(it.message) }
                .onFailure { setActioning(false); _events.emit(it.message ?: "Erreur") }
        }
    }

    fun resetTwoFactor() {
        viewModelScope.launch {
            setActioning(true)
            api.resetTwoFactor(userId)
                .onSuccess { fetchUser(); _events.emit(it.message) }
                .onFailure { setActioning(false); _events.emit(it.message ?: "Erreur") }
        }
    }

    /**
     * A successful fetch builds a new Content with both flags false, and that is how refresh and
     * actions end. A failure replaces even a shown Content with Error.
     */
    private suspend fun fetchUser() {
        api.getUser(userId)
            .onSuccess { _state.value = UiState.Content(it) }
            .onFailure { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
    }

    /**
     * This does nothing unless Content is showing, so an action started from Error or Loading sets
     * no flag.
     */
    private fun setActioning(v: Boolean) {
        (_state.value as? UiState.Content)?.let {
            _state.value = it.copy(isActioning = v)
        }
    }
}
