/*
 * Drives an admin product list: it fetches pages of products from AdminProductsApi with optional
 * search, status and category filters and publishes the result as a UiState StateFlow, with
 * one-off messages sent through a SharedFlow. Every full reload goes through fetchProducts at page
 * 1, which replaces the state with Empty, Content or Error, while loadMore appends the next page
 * to the current Content. Status, featured and delete actions call the API and, on success, emit
 * the server's message and patch only the matching product in the current Content. The active
 * filters live inside Content, so they are carried forward only while the state is Content.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminProductsApi
import com.m404.shared.model.AdminProductCategoryDto
import com.m404.shared.model.AdminProductSummaryDto
import com.m404.shared.model.PaginationDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminProductsViewModel : ViewModel() {

    /**
     * The cast throws ClassCastException during construction if the app's httpClient is not a
     * PlatformHttpClient.
     */
    private val api = AdminProductsApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * With no replay or buffer, a message emitted while nothing collects is dropped, and emit
     * suspends until every active collector has received it.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events

    /**
     * Holds the pending debounced search so that a newer query can cancel it.
     */
    private var searchJob: Job? = null

    fun load(
        search: String = "",
        status: String? = null,
        category: String? = null
    ) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Filters come only from the arguments, so calling load() with defaults clears the
            // search, status and category.
            fetchProducts(1, search, status, category)
        }
    }

    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            viewModelScope.launch {
                // The current list stays visible while the same filters are refetched; the new
                // Content starts with isRefreshing false, and a failure replaces everything with
                // Error.
                _state.value = current.copy(isRefreshing = true)
                fetchProducts(1, current.search, current.statusFilter, current.categoryFilter)
            }
        } else {
            // From Loading, Empty or Error, the fallback is a default load, so any earlier filters
            // are not reused.
            load()
        }
    }

    fun searchDebounced(query: String) {
        // Three keystrokes within 300 ms cancel the first two jobs during their delay, so only the
        // last query is fetched; a job already fetching is cancelled too.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            // Filters are read after the delay, so a filter change made during the wait is kept.
            val current = _state.value
            val status = (current as? UiState.Content)?.statusFilter
            val cat = (current as? UiState.Content)?.categoryFilter
            _state.value = UiState.Loading
            fetchProducts(1, query, status, cat)
        }
    }

    fun setStatusFilter(status: String?) {
        val current = _state.value
        // Search and category are read before launching; if the state is not Content, they fall
        // back to "" and null.
        val search = (current as? UiState.Content)?.search ?: ""
        val cat = (current as? UiState.Content)?.categoryFilter
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchProducts(1, search, status, cat)
        }
    }

    fun setCategoryFilter(categoryId: String?) {
        val current = _state.value
        val search = (current as? UiState.Content)?.search ?: ""
        val status = (current as? UiState.Content)?.statusFilter
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchProducts(1, search, status, categoryId)
        }
    }

    fun loadMore() {
        val current = _state.value
        // Allows only one page request at a time.
        if (current !is UiState.Content || current.isLoadingMore) return
        // With currentPage 3 and lastPage 3 nothing is requested.
        if (current.pagination.currentPage >= current.pagination.lastPage) return

        viewModelScope.launch {
            // Both outcomes are built from the snapshot taken here, not from the state at
            // completion; a failure only clears isLoadingMore and emits no event.
            _state.value = current.copy(isLoadingMore = true)
            api.getProducts(
                page = current.pagination.currentPage + 1,
                search = current.search.ifBlank { null },
                status = current.statusFilter,
                categoryId = current.categoryFilter
            ).fold(
                onSuccess = { extra ->
                    _state.value = current.copy(
                        products = current.products + extra.products,
                        pagination = extra.pagination,
                        categories = extra.categories,
                        isLoadingMore = false
                    )
                },
                onFailure = {
                    _state.value = current.copy(isLoadingMore = false)
                }
            )
        }
    }

    fun toggleStatus(id: String) {
        viewModelScope.launch {
            // The state is read after the request returns, so the patch applies to whatever list
            // is current at that moment.
            api.updateStatus(id).fold(
                onSuccess = { resp ->
                    _events.emit(resp.message)
                    val current = _state.value
                    if (current is UiState.Content) {
                        _state.value = current.copy(
                            products = current.products.map {
                                // Only the item with the matching id takes the server's isActive
                                // value.
                                if (it.id == id) it.copy(isActive = resp.isActive) else it
                            }
                        )
                    }
                },
                onFailure = { error -> _events.emit(error.message ?: "Error") }
            )
        }
    }

    fun deleteProduct(id: String) {
        viewModelScope.launch {
            api.delete(id).fold(
                onSuccess = { resp ->
                    _events.emit(resp.message)
                    val current = _state.value
                    if (current is UiState.Content) {
                        // Pagination is left unchanged after the local removal.
                        _state.value = current.copy(
                            products = current.products.filter { it.id != id }
                        )
                    }
                },
                onFailure = { error -> _events.emit(error.message ?: "Error") }
            )
        }
    }

    fun toggleFeatured(id: String) {
        viewModelScope.launch {
            api.toggleFeatured(id).fold(
                onSuccess = { resp ->
                    _events.emit(resp.message)
                    val current = _state.value
                    if (current is UiState.Content) {
                        _state.value = current.copy(
                            products = current.products.map {
                                // isFeatured and featuredPosition both come from the response.
                                if (it.id == id) it.copy(
                                    isFeatured = resp.isFeatured,
                                    featuredPosition = resp.featuredPosition
                                ) else it
                            }
                        )
                    }
                },
                onFailure = { error -> _events.emit(error.message ?: "Error") }
            )
        }
    }

    private suspend fun fetchProducts(
        page: Int,
        search: String,
        status: String?,
        category: String?
    ) {
        // A blank search such as "  " is sent as null, while Content keeps the string exactly as
        // given.
        api.getProducts(
            page = page,
            search = search.ifBlank { null },
            status = status,
            categoryId = category
        ).fold(
            onSuccess = { response ->
                if (response.products.isEmpty() && page == 1) {
                    // Every call in this class passes page 1, so an empty result always becomes
                    // Empty, which drops the filters; later filter changes then start from "" and
                    // null.
                    _state.value = UiState.Empty
                } else {
                    _state.value = UiState.Content(
                        products = response.products,
                        pagination = response.pagination,
                        categories = response.categories,
                        search = search,
                        statusFilter = status,
                        categoryFilter = category
                    )
                }
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Unknown error")
            }
        )
    }

    /**
     * Loading, Empty and Error carry no filters, which is why the setters fall back to defaults in
     * those states.
     */
    sealed class UiState {
        data object Loading : UiState()
        data object Empty : UiState()
        data class Error(val message: String) : UiState()

        /**
         * Stores the filters the list was fetched with, so refresh, loadMore and the filter
         * setters can repeat or extend the same query.
         */
        data class Content(
            val products: List<AdminProductSummaryDto>,
            val pagination: PaginationDto,
            val categories: List<AdminProductCategoryDto> = emptyList(),
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val search: String = "",
            val statusFilter: String? = null,
            val categoryFilter: String? = null
        ) : UiState()
    }
}
