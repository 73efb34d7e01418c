/*
 * Keeps the muted conversations for a settings screen in a state flow that moves from Loading to
 * Content or Error. load and refresh both run fetchMuted, which fetches all threads and keeps only
 * the muted ones. unmute hides a thread at once, then restores the earlier list and posts a
 * snackbar message if the API call fails.
 */
package com.m404.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MutedConversationsViewModel : ViewModel() {

    private val threadApi = ThreadApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val mutedThreads: List<ThreadDto> = emptyList(),
            val isRefreshing: Boolean = false
        ) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private val _snackbar = MutableSharedFlow<String>()
    val snackbar: SharedFlow<String> = _snackbar

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchMuted()
        }
    }

    fun refresh() {
        // Only a Content state can be refreshed, so from Loading or Error this does nothing; the
        // new Content built by fetchMuted clears isRefreshing.
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(isRefreshing = true)
        viewModelScope.launch {
            fetchMuted()
        }
    }

    fun unmute(threadId: String) {
        // The thread disappears before the server answers, and current keeps the list as it was
        // for a rollback.
        val current = _state.value as? UiState.Content ?: return
        val updated = current.mutedThreads.filter { it.id != threadId }
        _state.value = current.copy(mutedThreads = updated, isRefreshing = false)

        viewModelScope.launch {
            val result = threadApi.unmuteThread(threadId)
            if (result.isFailure) {
                // The whole list from before the unmute comes back, replacing any list loaded in
                // the meantime; if the state is no longer Content, nothing is restored or shown.
                val rollback = _state.value as? UiState.Content ?: return@launch
                _state.value = rollback.copy(mutedThreads = current.mutedThreads, isRefreshing = false)
                // With no replay or buffer, this message is dropped when nothing is collecting
                // snackbar.
                _snackbar.emit("Erreur lors de la reactivation")
            }
        }
    }

    private suspend fun fetchMuted() {
        threadApi.getThreads()
            .onSuccess { response ->
                val muted = response.threads.filter { it.isMuted }
                _state.value = UiState.Content(mutedThreads = muted)
            }
            .onFailure { error ->
                _state.value = UiState.Error(error.message ?: "Erreur inconnue")
            }
    }
}
