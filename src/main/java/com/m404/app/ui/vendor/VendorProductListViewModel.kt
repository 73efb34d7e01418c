/*
 * Holds a vendor's paged product list as one StateFlow and changes it through VendorProductApi
 * calls, each launched in viewModelScope. load swaps in Loading and fetches page 1, refresh
 * refetches page 1 while the list stays visible, and loadMore appends the next page. toggleActive
 * and deleteProduct change a single product and mark it as pending while the server call runs.
 * Most callbacks reread the latest state and copy it, so concurrent calls merge their changes, and
 * a result that arrives when the state is no longer Content is dropped.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.VendorProductApi
import com.m404.shared.model.VendorProductSummaryDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorProductListViewModel : ViewModel() {

    /**
     * Reads the application-wide HTTP client, so MarketplaceApp.instance must be set before this
     * view model is created.
     */
    private val api = VendorProductApi(MarketplaceApp.instance.httpClient)

    sealed class UiState {
        data object Loading : UiState()
        // Pages are counted from 1 and loadMore stops once currentPage reaches lastPage. Several
        // products can be toggling at once, but deletingId allows only one delete at a time.
        data class Content(
            val products: List<VendorProductSummaryDto> = emptyList(),
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val total: Int = 0,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            /** IDs of products currently pending a toggle call. */
            val togglingIds: Set<String> = emptySet(),
            val deletingId: String? = null
        ) : UiState()

        data class Error(val message: String) : UiState()
    }

    /**
     * No fetch happens until load or refresh is called, so the state stays Loading until then.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    // ── Load ──────────────────────────────────────────────────────────────────

    fun load() {
        viewModelScope.launch {
            // Replaces any loaded list with Loading, so the screen loses its content; refresh
            // avoids this by keeping Content.
            _state.value = UiState.Loading
            api.getProducts(page = 1).fold(
                onSuccess = { page ->
                    _state.value = UiState.Content(
                        products    = page.products.data,
                        currentPage = page.products.currentPage,
                        lastPage    = page.products.lastPage,
                        total       = page.products.total
                    )
                },
                onFailure = { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
            )
        }
    }

    fun refresh() {
        // With no Content yet (Loading or Error), refresh falls back to a full load. The next
        // check drops repeated pulls while a refresh is still in flight.
        val current = _state.value as? UiState.Content ?: run { load(); return }
        if (current.isRefreshing) return

        _state.value = current.copy(isRefreshing = true)
        viewModelScope.launch {
            // On success a fresh Content is built, so the list shrinks back to page 1 and
            // isRefreshing and isLoadingMore return to false. For example, if a toggle is pending
            // and the product shows false locally while the server still returns true, it keeps
            // false.
            api.getProducts(page = 1).fold(
                onSuccess = { page ->
                    // Products with a pending toggle keep their local value until that call settles.
                    val c = _state.value as? UiState.Content
                    val pending = c?.togglingIds.orEmpty()
                    val local = c?.products?.associateBy { it.id }.orEmpty()
                    _state.value = UiState.Content(
                        products    = page.products.data.map { p ->
                            if (p.id in pending) local[p.id]?.let { p.copy(isActive = it.isActive) } ?: p else p
                        },
                        currentPage = page.products.currentPage,
                        lastPage    = page.products.lastPage,
                        total       = page.products.total,
                        togglingIds = pending,
                        deletingId  = c?.deletingId
                    )
                },
                onFailure = {
                    (_state.value as? UiState.Content)?.let { c ->
                        _state.value = c.copy(isRefreshing = false)
                    }
                }
            )
        }
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        // Example: with currentPage 3 and lastPage 3 nothing is fetched. The isLoadingMore flag
        // stops a second call for the same page.
        if (current.isLoadingMore || current.currentPage >= current.lastPage) return

        _state.value = current.copy(isLoadingMore = true)
        // The next page comes from the state at call time, and the response's page numbers then
        // replace the stored ones.
        val nextPage = current.currentPage + 1
        viewModelScope.launch {
            api.getProducts(page = nextPage).fold(
                onSuccess = { page ->
                    (_state.value as? UiState.Content)?.let { c ->
                        _state.value = c.copy(
                            products      = c.products + page.products.data,
                            currentPage   = page.products.currentPage,
                            lastPage      = page.products.lastPage,
                            total         = page.products.total,
                            isLoadingMore = false
                        )
                    }
                },
                onFailure = {
                    (_state.value as? UiState.Content)?.let { c ->
                        _state.value = c.copy(isLoadingMore = false)
                    }
                }
            )
        }
    }

    // ── Toggle ────────────────────────────────────────────────────────────────

    fun toggleActive(productId: String) {
        val current = _state.value as? UiState.Content ?: return
        // Only one toggle per product can be in flight, so a second tap is ignored until the first
        // call settles. Other products can still be toggled meanwhile.
        if (productId in current.togglingIds) return

        // Optimistic update: flip isActive immediately
        val updatedProducts = current.products.map { p ->
            if (p.id == productId) p.copy(isActive = !p.isActive) else p
        }
        _state.value = current.copy(
            products   = updatedProducts,
            togglingIds = current.togglingIds + productId
        )

        viewModelScope.launch {
            // On success the server's isActive replaces the optimistic value, whichever way it
            // went.
            api.toggleActive(productId).fold(
                onSuccess = { result ->
                    (_state.value as? UiState.Content)?.let { c ->
                        val reconciled = c.products.map { p ->
                            if (p.id == productId) p.copy(isActive = result.isActive) else p
                        }
                        _state.value = c.copy(
                            products    = reconciled,
                            togglingIds = c.togglingIds - productId
                        )
                    }
                },
                onFailure = {
                    // Revert optimistic update on failure
                    (_state.value as? UiState.Content)?.let { c ->
                        val reverted = c.products.map { p ->
                            if (p.id == productId) p.copy(isActive = !p.isActive) else p
                        }
                        // The revert flips the current value again rather than restoring a saved
                        // one. Refresh keeps the local value for pending ids, so true goes to
                        // false optimistically and back to true here.
                        _state.value = c.copy(
                            products    = reverted,
                            togglingIds = c.togglingIds - productId
                        )
                    }
                }
            )
        }
    }

    // ── Delete ────────────────────────────────────────────────────────────────

    fun deleteProduct(productId: String) {
        val current = _state.value as? UiState.Content ?: return
        // A delete requested while another is pending is ignored, not queued.
        if (current.deletingId != null) return

        _state.value = current.copy(deletingId = productId)

        viewModelScope.launch {
            // On success the row is removed and total is lowered by one locally, with no refetch
            // and no change to the page numbers. On failure only the pending marker is cleared and
            // the product stays listed.
            api.deleteProduct(productId).fold(
                onSuccess = {
                    (_state.value as? UiState.Content)?.let { c ->
                        _state.value = c.copy(
                            products    = c.products.filter { it.id != productId },
                            total       = c.total - 1,
                            deletingId  = null
                        )
                    }
                },
                onFailure = {
                    (_state.value as? UiState.Content)?.let { c ->
                        _state.value = c.copy(deletingId = null)
                    }
                }
            )
        }
    }
}
