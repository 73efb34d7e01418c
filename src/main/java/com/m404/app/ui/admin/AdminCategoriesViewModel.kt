/*
 * Drives an admin screen that lists categories and deletes them through AdminCategoriesApi. Each
 * load, refresh or successful delete ends in fetchCategories, which turns the API result into one
 * UiState on state. Delete outcomes go out as text messages on events. All work runs in
 * viewModelScope, so it stops when the view model is cleared.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminCategoriesApi
import com.m404.shared.model.AdminCategoryDto
import com.m404.shared.model.AdminCategoryParentDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Presentation layer for admin categories screen.
 * Follows MVVM: works only through API client, no direct HTTP calls.
 */
class AdminCategoriesViewModel : ViewModel() {

    private val api = AdminCategoriesApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
    )

    /**
     * Content is only used for a non-empty category list; an empty list becomes Empty instead.
     */
    sealed class UiState {
        data object Loading : UiState()
        data object Empty : UiState()
        data class Content(
            val categories: List<AdminCategoryDto>,
            val parents: List<AdminCategoryParentDto> = emptyList(),
            val isRefreshing: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /** One-shot events (delete success/error). */
    private val _events = MutableSharedFlow<String>()
    /**
     * With no replay, a message emitted while nothing collects is not kept for later collectors.
     */
    val events: SharedFlow<String> = _events

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchCategories()
        }
    }

    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            viewModelScope.launch {
                // Keeps the current lists on screen with isRefreshing set; the fetch then replaces
                // the whole state, which clears the flag because Content defaults it to false.
                _state.value = current.copy(isRefreshing = true)
                fetchCategories()
            }
        } else {
            load()
        }
    }

    fun deleteCategory(id: Int) {
        viewModelScope.launch {
            val result = api.deleteCategory(id)
            result.fold(
                onSuccess = {
                    if (it.success) {
                        _events.emit(it.message)
                        fetchCategories()
                    } else {
                        // A refused delete shows the server's message but leaves the shown list
                        // unchanged, with no refetch.
                        _events.emit(it.message)
                    }
                },
                onFailure = { _events.emit(it.message ?: "Deletion error") },
            )
        }
    }

    private suspend fun fetchCategories() {
        val result = api.getCategories()
        // A failure replaces any shown content with Error, even during a refresh.
        result.fold(
            onSuccess = { response ->
                _state.value = if (response.categories.isEmpty()) {
                    UiState.Empty
                } else {
                    UiState.Content(
                        categories = response.categories,
                        parents = response.parents,
                    )
                }
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Unknown error")
            },
        )
    }
}
