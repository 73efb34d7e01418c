/*
 * Drives a screen for starting a private conversation. It loads suggested users, runs debounced
 * user searches with an optional filter and page-by-page loading, shows a profile preview, adds
 * contacts and creates a thread. Every action reads and replaces the single state flow, and
 * results are applied only while that state is Content, so after a failed first load they are
 * dropped until loadInitialData succeeds. Network callbacks re-read the current state before
 * copying it, so changes made while a request was in flight are kept. searchJob links successive
 * searchUsers calls so that a newer query cancels the pending one.
 */
package com.m404.app.ui.messaging

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ThreadApi
import com.m404.shared.api.ContactApi
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.UserPreviewDto
import com.m404.shared.model.UserSearchItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NewMessageViewModel : ViewModel() {

    private val app = MarketplaceApp.instance
    /**
     * Both API clients share the application's HTTP client and cache manager.
     */
    private val threadApi = ThreadApi(app.httpClient, app.apiCacheManager)
    private val contactApi = ContactApi(app.httpClient, app.apiCacheManager)

    /**
     * Loading and Error are shown only around loadInitialData, and every other field lives in
     * Content. createdThreadId and actionMessage are one-shot signals that stay set until
     * clearCreatedThread or clearMessage resets them.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val suggestions: SuggestionsData = SuggestionsData(),
            val searchQuery: String = "",
            val searchFilter: String? = null,
            val searchResults: List<UserSearchItem> = emptyList(),
            val isSearching: Boolean = false,
            val searchPagination: PaginationDto? = null,
            val isLoadingMore: Boolean = false,
            val profilePreview: UserPreviewDto? = null,
            val isCreatingThread: Boolean = false,
            val createdThreadId: String? = null,
            val actionMessage: String? = null
        ) : UiState()
    }

    data class SuggestionsData(
        val vendorsFromOrders: List<UserSearchItem> = emptyList(),
        val onlineContacts: List<UserSearchItem> = emptyList()
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var searchJob: Job? = null

    init {
        loadInitialData()
    }

    /**
     * Sets the state back to Loading first, so a retry also discards the current query, filter and
     * results. On success it builds a fresh Content in which only the suggestions are filled.
     */
    fun loadInitialData() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            threadApi.getSuggestions()
                .onSuccess { response ->
                    _state.value = UiState.Content(
                        suggestions = SuggestionsData(
                            vendorsFromOrders = response.vendorsFromOrders,
                            onlineContacts = response.onlineContacts
                        )
                    )
                }
                .onFailure { error ->
                    _state.value = UiState.Error(error.message ?: "Erreur de chargement")
                }
        }
    }

    fun searchUsers(query: String) {
        val current = _state.value
        if (current is UiState.Content) {
            // Clears the old results and pagination at once, so they are not shown for the new
            // query during the debounce wait.
            _state.value = current.copy(searchQuery = query, searchResults = emptyList(), searchPagination = null)
        }

        // A job still inside its 300 ms delay ends here without sending any request.
        searchJob?.cancel()

        // One-character or empty queries only reset the search fields and send nothing. For
        // example, deleting "ab" down to "a" empties the list.
        if (query.length < 2) {
            if (current is UiState.Content) {
                _state.value = current.copy(
                    searchQuery = query,
                    searchResults = emptyList(),
                    isSearching = false,
                    searchPagination = null
                )
            }
            return
        }

        searchJob = viewModelScope.launch {
            // Debounce: typing "ab" and then "abc" within 300 ms sends only "abc", because the
            // first job is cancelled during this delay.
            delay(300)

            val state = _state.value
            if (state is UiState.Content) {
                _state.value = state.copy(isSearching = true)
            }
            // The filter is read after the delay, so a setFilter call made during the wait is
            // applied to this request.
            val filter = (_state.value as? UiState.Content)?.searchFilter

            // Replaces the results with the first page. A failure empties the list and reports the
            // error through actionMessage.
            threadApi.searchUsers(query, filter)
                .onSuccess { response ->
                    val state = _state.value
                    if (state is UiState.Content) {
                        _state.value = state.copy(
                            isSearching = false,
                            searchResults = response.users,
                            searchPagination = response.pagination
                        )
                    }
                }
                .onFailure { error ->
                    val state = _state.value
                    if (state is UiState.Content) {
                        _state.value = state.copy(
                            isSearching = false,
                            searchResults = emptyList(),
                            actionMessage = error.message ?: "Erreur de recherche"
                        )
                    }
                }
        }
    }

    /**
     * Stores the filter and, when the query has at least two characters, runs searchUsers again.
     * That call clears the old results and restarts the debounce.
     */
    fun setFilter(filter: String?) {
        val current = _state.value
        if (current is UiState.Content) {
            _state.value = current.copy(searchFilter = filter)
            // Re-search with new filter if there's a query
            if (current.searchQuery.length >= 2) {
                searchUsers(current.searchQuery)
            }
        }
    }

    /**
     * Runs only with an existing pagination, no page already loading, and more pages left. At
     * currentPage 2 of lastPage 3 it requests page 3, and at 3 of 3 it returns.
     */
    fun loadNextPage() {
        val state = _state.value as? UiState.Content ?: return
        val pagination = state.searchPagination ?: return
        if (state.isLoadingMore || pagination.currentPage >= pagination.lastPage) return

        viewModelScope.launch {
            _state.value = state.copy(isLoadingMore = true)

            threadApi.searchUsers(state.searchQuery, state.searchFilter, page = pagination.currentPage + 1)
                .onSuccess { response ->
                    val current = _state.value
                    if (current is UiState.Content) {
                        // Pagination is compared by identity. A new search replaces or nulls that
                        // object, so a page that arrives after the query changed is discarded
                        // instead of being appended to unrelated results.
                        val sameSearch = current.searchQuery == state.searchQuery &&
                            current.searchFilter == state.searchFilter &&
                            current.searchPagination === pagination
                        _state.value = current.copy(
                            isLoadingMore = false,
                            searchResults = if (sameSearch) current.searchResults + response.users else current.searchResults,
                            searchPagination = if (sameSearch) response.pagination else current.searchPagination
                        )
                    }
                }
                .onFailure {
                    val current = _state.value
                    if (current is UiState.Content) {
                        _state.value = current.copy(isLoadingMore = false)
                    }
                }
        }
    }

    /**
     * Requires Content. On success it publishes the new thread id for the screen to react to, and
     * clearCreatedThread resets it afterwards.
     */
    fun createConversation(recipientId: String) {
        val state = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            _state.value = state.copy(isCreatingThread = true)

            threadApi.createPrivateThread(recipientId)
                .onSuccess { response ->
                    val current = _state.value
                    if (current is UiState.Content) {
                        _state.value = current.copy(
                            isCreatingThread = false,
                            createdThreadId = response.thread.id
                        )
                    }
                }
                .onFailure { error ->
                    val current = _state.value
                    if (current is UiState.Content) {
                        _state.value = current.copy(
                            isCreatingThread = false,
                            actionMessage = error.message ?: "Erreur de création"
                        )
                    }
                }
        }
    }

    /**
     * Needs no loading flag. A failure, or a response without a user, leaves any shown preview
     * unchanged.
     */
    fun loadUserPreview(userId: String) {
        viewModelScope.launch {
            threadApi.getUserPreview(userId)
                .onSuccess { response ->
                    val current = _state.value
                    if (current is UiState.Content && response.user != null) {
                        _state.value = current.copy(profilePreview = response.user)
                    }
                }
                .onFailure { /* Silently fail for preview */ }
        }
    }

    fun dismissPreview() {
        val state = _state.value
        if (state is UiState.Content) {
            _state.value = state.copy(profilePreview = null)
        }
    }

    /**
     * On success it marks matching entries in the current search results as contacts locally,
     * without reloading. The suggestion lists are not updated.
     */
    fun addContact(userId: String) {
        viewModelScope.launch {
            contactApi.addContact(userId)
                .onSuccess {
                    val state = _state.value
                    if (state is UiState.Content) {
                        val updatedResults = state.searchResults.map { user ->
                            if (user.id == userId) user.copy(isContact = true) else user
                        }
                        _state.value = state.copy(searchResults = updatedResults)
                    }
                }
                .onFailure { error ->
                    val current = _state.value
                    if (current is UiState.Content) {
                        // Unlike the other failures there is no fallback text, so a missing error
                        // message leaves actionMessage null.
                        _state.value = current.copy(actionMessage = error.message)
                    }
                }
        }
    }

    /**
     * Called once the screen has shown actionMessage, so the same message is not shown again.
     */
    fun clearMessage() {
        val state = _state.value
        if (state is UiState.Content) {
            _state.value = state.copy(actionMessage = null)
        }
    }

    /**
     * Called after acting on createdThreadId, so that observing the state again does not reopen
     * the same thread.
     */
    fun clearCreatedThread() {
        val state = _state.value
        if (state is UiState.Content) {
            _state.value = state.copy(createdThreadId = null)
        }
    }
}
