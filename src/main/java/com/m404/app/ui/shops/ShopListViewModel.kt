/*
 * Keeps a paged list of shops for a screen and exposes it as a StateFlow that is Loading, Content
 * or Error. load and refresh reset to page 1 and replace the list, while loadMore moves to the
 * next page and appends its shops. All three launch on viewModelScope and end in fetchShops, which
 * reads the shared currentPage and writes the result back into the state.
 */
package com.m404.app.ui.shops

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.ShopApi
import com.m404.shared.model.ShopListItemDto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel pour la liste des shops
 * Chargement initial + infinite scroll (load more)
 */
class ShopListViewModel : ViewModel() {

    /**
     * The HTTP client and cache come from the application singleton, so it must already exist when
     * this ViewModel is created.
     */
    private val api = ShopApi(
        MarketplaceApp.getInstance().httpClient,
        MarketplaceApp.getInstance().apiCacheManager
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Page that the next fetchShops call requests. load and refresh reset it to 1, and loadMore
     * increments it before fetching.
     */
    private var currentPage = 1

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val shops: List<ShopListItemDto>,
            val pagination: PaginationInfo,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    data class PaginationInfo(
        val currentPage: Int,
        val lastPage: Int,
        val total: Int,
        val hasMore: Boolean
    )

    /**
     * Charger la liste des shops (page 1)
     */
    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            currentPage = 1
            fetchShops()
        }
    }

    /**
     * Rafraîchir (bypass cache)
     */
    fun refresh() {
        viewModelScope.launch {
            val currentState = _state.value
            if (currentState is UiState.Content) {
                // Only content already on screen gets the refresh flag; from Loading or Error the
                // state stays as it is until the fetch finishes.
                _state.value = currentState.copy(isRefreshing = true)
            }
            currentPage = 1
            fetchShops(isRefresh = true, forceRefresh = true)
        }
    }

    /**
     * Charger plus de shops (infinite scroll)
     */
    fun loadMore() {
        viewModelScope.launch {
            val currentState = _state.value
            // With currentPage 3 and lastPage 3, hasMore is false and nothing is requested;
            // isLoadingMore stops a second request while one is pending.
            if (currentState is UiState.Content && currentState.pagination.hasMore && !currentState.isLoadingMore) {
                _state.value = currentState.copy(isLoadingMore = true)
                currentPage++
                fetchShops(isLoadMore = true)
            }
        }
    }

    private suspend fun fetchShops(
        isRefresh: Boolean = false,
        isLoadMore: Boolean = false,
        forceRefresh: Boolean = false
    ) {
        // forceRefresh is true only when called from refresh().
        val result = api.getShops(page = currentPage, forceRefresh = forceRefresh)
        result.fold(
            onSuccess = { response ->
                val pagination = PaginationInfo(
                    currentPage = response.shops.currentPage,
                    lastPage = response.shops.lastPage,
                    total = response.shops.total,
                    hasMore = response.shops.currentPage < response.shops.lastPage
                )

                // Retry atomique : une mise à jour concurrente ne peut pas être perdue
                while (true) {
                    val oldValue = _state.value
                    // Pages are appended only while the state is still Content; otherwise the
                    // fetched page replaces the list.
                    val newShops = if (isLoadMore && oldValue is UiState.Content) {
                        oldValue.shops + response.shops.data
                    } else {
                        response.shops.data
                    }

                    // If the state changed after oldValue was read, compareAndSet fails and the
                    // loop rereads the state and rebuilds, so that update is not overwritten.
                    if (_state.compareAndSet(
                            oldValue,
                            UiState.Content(
                                shops = newShops,
                                pagination = pagination,
                                isRefreshing = false,
                                isLoadingMore = false
                            )
                        )
                    ) break
                }
            },
            onFailure = { error ->
                val oldValue = _state.value
                if (isLoadMore && oldValue is UiState.Content) {
                    // Rolls the page back to the last loaded one, for example from 3 to 2, so the
                    // next loadMore asks for page 3 again.
                    currentPage = oldValue.pagination.currentPage
                    _state.value = oldValue.copy(isLoadingMore = false)
                } else {
                    // When a first load or a refresh fails, the error message replaces any list
                    // already shown.
                    _state.value = UiState.Error(error.message ?: "Erreur inconnue")
                }
            }
        )
    }
}
