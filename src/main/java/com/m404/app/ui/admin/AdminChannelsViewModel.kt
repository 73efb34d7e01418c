/*
 * Drives an admin screen that lists channels. load and refresh fetch the list through
 * AdminChannelApi and publish the result as a UiState on a StateFlow. deleteChannel sends server
 * messages as one-off strings on a SharedFlow and refetches the list only after a successful
 * deletion. Only fetchChannels sets the final Empty, Content or Error states.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminChannelApi
import com.m404.shared.model.AdminChannelCountsDto
import com.m404.shared.model.AdminChannelDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminChannelsViewModel : ViewModel() {
    private val api = AdminChannelApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data object Empty : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val channels: List<AdminChannelDto>,
            val counts: AdminChannelCountsDto = AdminChannelCountsDto(),
            val isRefreshing: Boolean = false
        ) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * With no replay, a message emitted while nothing is collecting is lost.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchChannels()
        }
    }

    fun refresh() {
        val cur = _state.value
        // While content is shown, refresh keeps it on screen with isRefreshing set instead of
        // switching to Loading. From any other state it falls back to a full load.
        if (cur is UiState.Content) {
            viewModelScope.launch {
                _state.value = cur.copy(isRefreshing = true)
                fetchChannels()
            }
        } else load()
    }

    fun deleteChannel(id: String) {
        viewModelScope.launch {
            api.deleteChannel(id)
                .onFailure { e -> _events.emit(e.message ?: "Deletion error") }
                .onSuccess { resp ->
                    if (resp.success) {
                        _events.emit(resp.message)
                        // The list is reloaded only when the server reports success.
                        fetchChannels()
                    } else {
                        _events.emit(resp.message)
                    }
                }
        }
    }

    private suspend fun fetchChannels() {
        // A new Content takes the default isRefreshing=false, which ends a refresh. A failure
        // replaces any shown list with Error.
        api.getChannels()
            .onSuccess { resp ->
                if (resp.channels.isEmpty()) _state.value = UiState.Empty
                else _state.value = UiState.Content(resp.channels, resp.counts)
            }
            .onFailure { e -> _state.value = UiState.Error(e.message ?: "Unknown error") }
    }
}
