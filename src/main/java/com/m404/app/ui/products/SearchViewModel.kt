/*
 * Holds the search query and a result state for SearchScreen. Each text change records the query
 * and cancels the previous search job. Unless the text is blank, it then starts a new request
 * whose state goes from Loading to Content, NoResults or Error.
 */
package com.m404.app.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ProductApi
import com.m404.shared.model.ProductSummaryDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Product search as the buyer types: each change of the query replaces the search in flight. */
class SearchViewModel : ViewModel() {
    /**
     * The API client is built from the HTTP client and cache manager of the application singleton.
     */
    private val api = ProductApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager)

    sealed class UiState {
        data object Idle : UiState()
        data object Loading : UiState()
        data class Content(val query: String, val products: List<ProductSummaryDto>, val fuzzyMatch: Boolean) : UiState()
        data class NoResults(val query: String) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query
    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state
    private var search: Job? = null

    /**
     * The query is stored before any check, so the field always reflects what was typed, blank or
     * not, and the earlier job is cancelled before any new one starts.
     */
    fun onQueryChange(text: String) {
        _query.value = text
        search?.cancel()
        // A blank query searches nothing and goes back to the idle prompt.
        if (text.isBlank()) {
            _state.value = UiState.Idle
            return
        }
        search = viewModelScope.launch {
            _state.value = UiState.Loading
            // The text is trimmed for both the request and the stored result, so "  lamp "
            // searches "lamp". An empty data page gives NoResults, and a failure with no message
            // gives an Error with an empty message.
            api.search(text.trim()).fold(
                onSuccess = { r ->
                    _state.value = if (r.products.data.isEmpty()) UiState.NoResults(text.trim())
                    else UiState.Content(text.trim(), r.products.data, r.fuzzyMatch)
                },
                onFailure = { _state.value = UiState.Error(it.message ?: "") },
            )
        }
    }
}
