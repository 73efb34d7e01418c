/*
 * Holds the state of the admin FAQ list screen. load, refresh and deleteItem each launch a
 * coroutine in viewModelScope that ends in fetchData, which replaces the state with Content or
 * Error. The chosen category lives only inside Content and is carried across refetches. Snackbar
 * messages go out through the events flow.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminFaqApi
import com.m404.shared.model.AdminFaqItemDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the Admin FAQ list screen.
 * Manages FAQ items and categories with category selection and deletion.
 */
class AdminFaqListViewModel : ViewModel() {

    private val api = AdminFaqApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()

        data class Content(
            val items: List<AdminFaqItemDto>,
            val categories: List<String>,
            val selectedCategory: String? = null,
            val isRefreshing: Boolean = false,
        ) : UiState()

        data class Error(val message: String) : UiState()
    }

    sealed class Event {
        data class ShowSnackbar(val message: String) : Event()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Has no replay and no buffer, so a message emitted while nothing collects is dropped.
     */
    private val _events = MutableSharedFlow<Event>()
    val events: SharedFlow<Event> = _events

    fun load() {
        viewModelScope.launch {
            // Setting Loading first means fetchData finds no Content to copy, so load always
            // resets the selected category to null.
            _state.value = UiState.Loading
            fetchData()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            // From Loading or Error the state stays as it is until the fetch returns, so only
            // Content shows a refreshing flag.
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }
            fetchData()
        }
    }

    fun selectCategory(category: String?) {
        // Ignored unless the state is Content; only the selection field changes, and items are not
        // filtered here.
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(selectedCategory = category)
    }

    fun deleteItem(id: String) {
        viewModelScope.launch {
            // A successful delete refetches so the removed item disappears; a failure leaves the
            // list unchanged and only shows the error.
            api.deleteItem(id).fold(
                onSuccess = { response ->
                    _events.emit(Event.ShowSnackbar(response.message.ifBlank { "Item supprime" }))
                    fetchData()
                },
                onFailure = { error ->
                    _events.emit(Event.ShowSnackbar("Erreur: ${error.message}"))
                },
            )
        }
    }

    /**
     * Keeps the selection from the state current at completion; an error drops both the list and
     * the selection.
     */
    private suspend fun fetchData() {
        api.getItems().fold(
            onSuccess = { response ->
                val current = _state.value as? UiState.Content
                _state.value = UiState.Content(
                    items = response.items,
                    categories = response.categories,
                    selectedCategory = current?.selectedCategory,
                    isRefreshing = false,
                )
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Erreur inconnue")
            },
        )
    }
}
