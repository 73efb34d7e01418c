/*
 * Holds the admin list of chat rooms and lets an admin edit one room, publishing screen state
 * through a state flow and one-off messages through a snackbar flow. load shows a full loading
 * state, refresh keeps the current rooms on screen while refetching, and saveRoom marks one room
 * as saving, sends the update, then reloads the list or restores the earlier content.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminChatApi
import com.m404.shared.model.AdminChatRoomDto
import com.m404.shared.model.AdminChatRoomUpdateRequest
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminChatRoomsViewModel : ViewModel() {

    private val api = AdminChatApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data object Empty : UiState()
        // savingRoomId is the room whose save is in flight, or null when none is; isRefreshing
        // marks a refetch while the rooms stay visible.
        data class Content(
            val rooms: List<AdminChatRoomDto>,
            val isRefreshing: Boolean = false,
            val savingRoomId: String? = null,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * No replay: a message emitted while nothing collects is lost, and emit waits for active
     * collectors.
     */
    private val _snackbar = MutableSharedFlow<String>()
    val snackbar: SharedFlow<String> = _snackbar

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchRooms()
        }
    }

    fun refresh() {
        val current = _state.value
        // Only existing content gets the in-place refresh flag; any other state falls back to a
        // full load.
        if (current is UiState.Content) {
            viewModelScope.launch {
                _state.value = current.copy(isRefreshing = true)
                fetchRooms()
            }
        } else {
            load()
        }
    }

    fun saveRoom(
        id: String,
        name: String,
        description: String?,
        whoCanSend: String,
    ) {
        // Saving is ignored unless rooms are shown; the snapshot taken here is what failures
        // restore.
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            _state.value = current.copy(savingRoomId = id)

            // Name and description are trimmed, and a description that is blank after trimming,
            // such as "  ", is sent as null.
            val result = api.updateRoom(
                id,
                AdminChatRoomUpdateRequest(
                    name = name.trim(),
                    description = description?.trim()?.takeIf { it.isNotBlank() },
                    whoCanSend = whoCanSend,
                ),
            )
            result.fold(
                onSuccess = { resp ->
                    if (resp.success) {
                        _snackbar.emit("Room updated")
                        // The list is refetched rather than patched; the new Content starts with
                        // savingRoomId null.
                        fetchRooms()
                    } else {
                        _snackbar.emit(resp.message ?: "Error")
                        _state.value = current.copy(savingRoomId = null)
                    }
                },
                onFailure = {
                    _snackbar.emit(it.message ?: "Network error")
                    _state.value = current.copy(savingRoomId = null)
                },
            )
        }
    }

    /**
     * The whole state is replaced, so isRefreshing and savingRoomId return to their defaults; a
     * response with zero rooms becomes Empty.
     */
    private suspend fun fetchRooms() {
        val result = api.getRooms()
        _state.value = result.fold(
            onSuccess = { resp ->
                if (resp.rooms.isEmpty()) UiState.Empty
                else UiState.Content(rooms = resp.rooms)
            },
            onFailure = { UiState.Error(it.message ?: "Unknown error") },
        )
    }
}
