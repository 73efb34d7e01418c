/*
 * Backs the vendor's courier list screen, fetching through LivreurApi and publishing one of four
 * UI states on a StateFlow. The first load starts at construction, and toggling or deleting
 * reloads afterwards. Reloads never reset the state to Loading, so the previous state stays
 * visible until the new result arrives.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.data.api.LivreurApi
import com.m404.shared.model.VendorLivreurDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorLivreurListViewModel : ViewModel() {

    private val api = LivreurApi(MarketplaceApp.instance.httpClient)

    sealed class UiState {
        data object Loading : UiState()
        data object Empty : UiState()
        data class Content(val livreurs: List<VendorLivreurDto>) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            // An empty list becomes Empty rather than an empty Content; a failure without a
            // message falls back to the generic error string.
            api.getVendorLivreurs().fold(
                onSuccess = { resp ->
                    _state.value = if (resp.livreurs.isEmpty()) UiState.Empty
                                   else UiState.Content(resp.livreurs)
                },
                onFailure = { e ->
                    _state.value = UiState.Error(
                        e.message ?: MarketplaceApp.instance.getString(R.string.error_occurred)
                    )
                }
            )
        }
    }

    suspend fun toggleActive(id: String, active: Boolean) {
        // The reload runs whatever the update's outcome, so the shown list reflects the server.
        api.updateVendorLivreur(id, isActive = active)
        load()
    }

    suspend fun deleteLivreur(id: String): Result<Unit> {
        val result = api.deleteVendorLivreur(id)
        // The refreshed list arrives asynchronously; the caller gets the delete's own outcome,
        // with a failure's exception passed through.
        load()
        return if (result.isSuccess) Result.success(Unit)
               else Result.failure(result.exceptionOrNull()!!)
    }
}
