/*
 * Keeps the admin user list screen's state in a StateFlow and fetches pages of users through
 * AdminUsersApi. load, refresh, searchDebounced, setRoleFilter and setBannedFilter each restart at
 * page 1 through fetchUsers, which turns the result into Empty, Content or Error. loadMore appends
 * the next page to the current Content. The query and filters are kept both inside Content and in
 * private fields, so calls made while the state is Loading, Empty or Error can still reuse the
 * last choices.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminUsersApi
import com.m404.shared.model.AdminUserSummaryDto
import com.m404.shared.model.PaginationDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminUsersViewModel : ViewModel() {

    /**
     * Content records the query and filters it was fetched with, so refresh and loadMore can
     * repeat the same request.
     */
    sealed class UiState {
        data object Loading : UiState()
        data object Empty : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val users: List<AdminUserSummaryDto>,
            val pagination: PaginationDto,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val search: String = "",
            val roleFilter: String? = null,
            val bannedFilter: Boolean = false,
        ) : UiState()
    }

    private val api = AdminUsersApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Holds only the pending debounced search, so each new keystroke can cancel it.
     */
    private var searchJob: Job? = null

    /**
     * Written by fetchUsers on every request; the filter setters fall back to it when the state is
     * not Content.
     */
    private var lastSearch = ""
    private var roleFilter: String? = null
    private var bannedFilter = false

    /**
     * Stores the filters in the fields before launching, so a later debounced search reuses them;
     * the current list is replaced by Loading.
     */
    fun load(search: String = "", role: String? = null, banned: Boolean = false) {
        roleFilter = role
        bannedFilter = banned
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchUsers(page = 1, search = search, role = role, banned = banned)
        }
    }

    /**
     * With Content, the list stays visible while isRefreshing is true; the new Content from
     * fetchUsers defaults it back to false. Any other state falls back to load() with default
     * arguments.
     */
    fun refresh() {
        val cur = _state.value
        if (cur is UiState.Content) {
            viewModelScope.launch {
                _state.value = cur.copy(isRefreshing = true)
                fetchUsers(page = 1, search = cur.search, role = cur.roleFilter, banned = cur.bannedFilter)
            }
        } else {
            load()
        }
    }

    /**
     * Cancelling first means that only the last query typed within 300 ms is fetched.
     */
    fun searchDebounced(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            // Filters are read after the delay: the last ones chosen, even from Loading, Empty or
            // Error.
            val role = roleFilter
            val banned = bannedFilter
            _state.value = UiState.Loading
            fetchUsers(page = 1, search = query, role = role, banned = banned)
        }
    }

    fun setRoleFilter(role: String?) {
        val cur = _state.value
        // After an Error, the search comes from lastSearch, while banned falls back to false.
        val search = (cur as? UiState.Content)?.search ?: lastSearch
        val banned = (cur as? UiState.Content)?.bannedFilter ?: false
        roleFilter = role
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchUsers(page = 1, search = search, role = role, banned = banned)
        }
    }

    fun setBannedFilter(banned: Boolean) {
        val cur = _state.value
        val search = (cur as? UiState.Content)?.search ?: lastSearch
        val role = (cur as? UiState.Content)?.roleFilter
        bannedFilter = banned
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchUsers(page = 1, search = search, role = role, banned = banned)
        }
    }

    /**
     * Runs only from Content, one request at a time, and stops at the last page; for example, with
     * currentPage 3 and lastPage 3 it returns.
     */
    fun loadMore() {
        val cur = _state.value as? UiState.Content ?: return
        if (cur.isLoadingMore) return
        if (cur.pagination.currentPage >= cur.pagination.lastPage) return
        viewModelScope.launch {
            val loading = cur.copy(isLoadingMore = true)
            _state.value = loading
            val nextPage = cur.pagination.currentPage + 1
            api.getUsers(
                page = nextPage,
                search = cur.search.ifBlank { null },
                role = cur.roleFilter,
                banned = cur.bannedFilter,
            ).fold(
                onSuccess = { response ->
                    if (_state.value === loading) {
                        // The identity check applies this page only if nothing else, such as a new
                        // search or refresh, replaced the state meanwhile; distinctBy keeps the
                        // first entry for each id, so users already shown are dropped.
                        _state.value = cur.copy(
                            users = (cur.users + response.users).distinctBy { it.id },
                            pagination = response.pagination,
                            isLoadingMore = false,
                        )
                    }
                },
                onFailure = { if (_state.value === loading) _state.value = cur.copy(isLoadingMore = false) },
            )
        }
    }

    /**
     * A blank search is sent as null. Empty is used only when page 1 comes back with no users, and
     * a failure without a message shows "Erreur inconnue".
     */
    private suspend fun fetchUsers(page: Int, search: String, role: String?, banned: Boolean) {
        lastSearch = search
        api.getUsers(
            page = page,
            search = search.ifBlank { null },
            role = role,
            banned = banned,
        ).fold(
            onSuccess = { response ->
                if (response.users.isEmpty() && page == 1) {
                    _state.value = UiState.Empty
                } else {
                    _state.value = UiState.Content(
                        users = response.users,
                        pagination = response.pagination,
                        search = search,
                        roleFilter = role,
                        bannedFilter = banned,
                    )
                }
            },
            onFailure = { _state.value = UiState.Error(it.message ?: "Erreur inconnue") },
        )
    }
}
