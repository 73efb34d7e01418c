/*
 * Keeps the vendor's shipping and express zones in one StateFlow that is Loading, Content or
 * Error. load() and refresh() both end in fetchAll, which queries the two zone APIs at the same
 * time and merges both results into one new state. Tab changes, toasts and deletions change only a
 * Content state, by copying it with new fields, and do nothing in any other state. After a
 * successful delete, the zone is removed from the local list without fetching again.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorExpressZoneApi
import com.m404.shared.api.VendorShippingZoneApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.CommissionInfoDto
import com.m404.shared.model.ExpressZoneDto
import com.m404.shared.model.ShippingZoneDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorZoneListViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        /**
         * selectedTab, isRefreshing and toastMessage are screen state, not server data, so
         * fetchAll must carry selectedTab forward by hand or it would reset to 0.
         */
        data class Content(
            val shippingZones: List<ShippingZoneDto>,
            val expressZones: List<ExpressZoneDto>,
            val commissionInfo: CommissionInfoDto?,
            val selectedTab: Int = 0,
            val isRefreshing: Boolean = false,
            val toastMessage: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * These casts run when the view model is built, so an httpClient or apiCacheManager of another
     * type throws ClassCastException right away.
     */
    private val shippingApi = VendorShippingZoneApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )

    private val expressApi = VendorExpressZoneApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    /**
     * New collectors of a StateFlow get the current value at once, so a toast left in Content is
     * delivered again until clearToastMessage removes it.
     */
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchAll()
        }
    }

    /**
     * The isRefreshing flag is set only on Content. From Error or Loading the state stays the same
     * until fetchAll replaces it. forceRefresh reaches only the shipping API, because the express
     * getZones call takes no flag.
     */
    fun refresh() {
        viewModelScope.launch {
            _state.update { current ->
                if (current is UiState.Content) current.copy(isRefreshing = true) else current
            }
            fetchAll(forceRefresh = true)
        }
    }

    /**
     * The index is stored without a range check.
     */
    fun selectTab(index: Int) {
        _state.update { current ->
            if (current is UiState.Content) current.copy(selectedTab = index) else current
        }
    }

    /**
     * The API call runs first and the state is read only inside update. If the state is no longer
     * Content when the response arrives, the removal and the toast are both dropped.
     */
    fun deleteShippingZone(zoneId: String) {
        viewModelScope.launch {
            val result = shippingApi.deleteZone(zoneId)
            result.fold(
                onSuccess = { response ->
                    if (response.success) {
                        _state.update { current ->
                            if (current is UiState.Content) {
                                // The filter drops every entry with this id. If no entry has it,
                                // the list is left as it was, but the toast is still set.
                                val updated = current.shippingZones.filter { it.id != zoneId }
                                current.copy(shippingZones = updated, toastMessage = "Zone supprimee")
                            } else current
                        }
                    } else {
                        // A response that returns but has success false leaves the list as it is
                        // and only shows the server's error, or "Erreur" when that error is null.
                        _state.update { current ->
                            if (current is UiState.Content)
                                current.copy(toastMessage = response.error ?: "Erreur")
                            else current
                        }
                    }
                },
                onFailure = { error ->
                    _state.update { current ->
                        if (current is UiState.Content)
                            current.copy(toastMessage = error.message ?: "Erreur")
                        else current
                    }
                }
            )
        }
    }

    fun deleteExpressZone(zoneId: String) {
        viewModelScope.launch {
            val result = expressApi.deleteZone(zoneId)
            result.fold(
                onSuccess = { response ->
                    if (response.success) {
                        _state.update { current ->
                            if (current is UiState.Content) {
                                val updated = current.expressZones.filter { it.id != zoneId }
                                // The server's message is preferred, and the fixed text is used
                                // only when that message is empty.
                                current.copy(
                                    expressZones = updated,
                                    toastMessage = response.message.ifEmpty { "Zone supprimee" }
                                )
                            } else current
                        }
                    } else {
                        _state.update { current ->
                            if (current is UiState.Content)
                                current.copy(toastMessage = response.error ?: "Erreur")
                            else current
                        }
                    }
                },
                onFailure = { error ->
                    _state.update { current ->
                        if (current is UiState.Content)
                            current.copy(toastMessage = error.message ?: "Erreur")
                        else current
                    }
                }
            )
        }
    }

    /**
     * Needed after a toast is shown, because toastMessage stays set until this call or the next
     * fetchAll.
     */
    fun clearToastMessage() {
        _state.update { current ->
            if (current is UiState.Content) current.copy(toastMessage = null) else current
        }
    }

    /**
     * The two async calls are started in viewModelScope, not as children of the calling coroutine.
     * They therefore keep running if that coroutine is cancelled, and they end only with the view
     * model.
     */
    private suspend fun fetchAll(forceRefresh: Boolean = false) {
        // Fetch shipping zones and express zones in parallel
        val shippingDeferred = viewModelScope.async {
            shippingApi.getZones(forceRefresh)
        }
        val expressDeferred = viewModelScope.async {
            expressApi.getZones()
        }

        val shippingResult = shippingDeferred.await()
        val expressResult = expressDeferred.await()

        // A failed fetch gives an empty list here. For example, if shipping fails and express
        // succeeds, the result is Content with no shipping zones, the express zones, and a toast
        // with the shipping error.
        val shippingZones = shippingResult.getOrNull()?.zones ?: emptyList()
        val expressZones = expressResult.getOrNull()?.zones ?: emptyList()
        // commissionInfo comes only from the express response, so it is null whenever the express
        // fetch fails.
        val commissionInfo = expressResult.getOrNull()?.commissionInfo

        // Error only when both fetches fail, and the message comes from the shipping failure. If
        // just one fails, its list shows as empty inside Content with a toast for that failure.
        if (shippingResult.isFailure && expressResult.isFailure) {
            val error = shippingResult.exceptionOrNull()
            _state.value = UiState.Error(error?.message ?: "Erreur inconnue")
        } else {
            // Keeps the tab across refresh(). After load() the state is already Loading, so the
            // tab falls back to 0. The new Content also resets isRefreshing to false and replaces any
            // pending toast.
            val currentTab = (_state.value as? UiState.Content)?.selectedTab ?: 0
            // In this branch at most one of the two fetches has failed, so the order only picks
            // the failure that exists.
            val partialError = shippingResult.exceptionOrNull() ?: expressResult.exceptionOrNull()
            _state.value = UiState.Content(
                shippingZones = shippingZones,
                expressZones = expressZones,
                commissionInfo = commissionInfo,
                selectedTab = currentTab,
                toastMessage = partialError?.let { it.message ?: "Erreur" }
            )
        }
    }
}
