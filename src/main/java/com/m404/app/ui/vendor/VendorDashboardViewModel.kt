/*
 * Holds the vendor dashboard screen state as a single StateFlow that moves between Loading,
 * Content and Error. load and refresh both go through fetchAll, which fires four API calls in
 * parallel and merges their results into one Content value. toggleVacation edits the shop inside
 * the current Content optimistically, then keeps the server's answer or rolls back. Every update
 * replaces the whole state value, so the screen can observe it without merging anything.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.VendorDashboardApi
import com.m404.shared.model.AccountingEscrowSummaryDto
import com.m404.shared.model.PaymentMethodDto
import com.m404.shared.model.VendorDeliveryHubResponse
import com.m404.shared.model.VendorEscrowSummaryDto
import com.m404.shared.model.VendorRecentOrderDto
import com.m404.shared.model.VendorRecentReviewDto
import com.m404.shared.model.VendorShopDto
import com.m404.shared.model.VendorStatsDto
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorDashboardViewModel : ViewModel() {
    private val dashboardApi = VendorDashboardApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )
    /**
     * The casts run when the view model is built, so if the app's client or cache manager is not
     * of these types, construction throws a ClassCastException.
     */
    private val paymentMethodsApi = com.m404.shared.api.VendorPaymentMethodsApi(
        MarketplaceApp.instance.httpClient as com.m404.shared.network.PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as com.m404.shared.cache.CacheManager
    )
    private val accountingApi = com.m404.shared.api.VendorAccountingApi(
        MarketplaceApp.instance.httpClient as com.m404.shared.network.PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as com.m404.shared.cache.CacheManager
    )

    sealed class UiState {
        data object Loading : UiState()
        // The fields with defaults are ones that fetchAll may leave empty or that mark an
        // operation in progress, so a freshly built Content has both flags false.
        data class Content(
            val hasShop: Boolean,
            val shop: VendorShopDto?,
            val stats: VendorStatsDto?,
            val recentOrders: List<VendorRecentOrderDto>,
            val recentReviews: List<VendorRecentReviewDto>,
            val escrowSummary: VendorEscrowSummaryDto?,
            val deliveryHub: VendorDeliveryHubResponse? = null,
            val paymentMethods: List<PaymentMethodDto> = emptyList(),
            val accountingEscrowSummary: AccountingEscrowSummaryDto? = null,
            val isRefreshing: Boolean = false,
            val vacationToggling: Boolean = false
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Loading is the initial value until load or refresh produces a result.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchAll()
        }
    }

    /**
     * The spinner flag is set only over existing Content; from Loading or Error the old state
     * stays until fetchAll replaces it. The new Content from fetchAll resets isRefreshing to
     * false.
     */
    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }
            fetchAll(forceRefresh = true)
        }
    }

    fun toggleVacation(isVacation: Boolean, message: String?) {
        viewModelScope.launch {
            val current = _state.value
            // Without loaded Content that has a shop there is nothing to toggle, so the call does
            // nothing.
            if (current !is UiState.Content || current.shop == null) return@launch
            // Optimistic update
            _state.value = current.copy(
                shop = current.shop.copy(isVacation = isVacation, vacationMessage = if (isVacation) message else null),
                vacationToggling = true
            )
            dashboardApi.toggleVacation(isVacation, message).fold(
                onSuccess = { resp ->
                    val post = _state.value
                    if (post is UiState.Content && post.shop != null) {
                        // The server's values replace the optimistic ones, so a message it trims
                        // or drops is what the screen shows.
                        _state.value = post.copy(
                            shop = post.shop.copy(isVacation = resp.isVacation, vacationMessage = resp.vacationMessage),
                            vacationToggling = false
                        )
                    }
                },
                onFailure = {
                    // Rollback
                    val post = _state.value
                    if (post is UiState.Content && post.shop != null) {
                        // The copy is built from the latest state, not from current, so changes
                        // made meanwhile survive. Only the vacation flag and the message are
                        // restored, and the message comes from the shop captured before the
                        // optimistic edit.
                        _state.value = post.copy(
                            shop = post.shop.copy(isVacation = !isVacation, vacationMessage = current.shop.vacationMessage),
                            vacationToggling = false
                        )
                    }
                }
            )
        }
    }

    /**
     * All four requests start before any await, so the total wait is about that of the slowest
     * one. State changes only after all four have finished.
     */
    private suspend fun fetchAll(forceRefresh: Boolean = false) {
        // Launch dashboard, delivery hub, payment methods and accounting in parallel
        val dashDeferred = viewModelScope.async { dashboardApi.getDashboard(forceRefresh = forceRefresh) }
        val hubDeferred = viewModelScope.async { dashboardApi.getDeliveryHub(forceRefresh = forceRefresh) }
        val pmDeferred = viewModelScope.async { paymentMethodsApi.getPaymentMethods(forceRefresh = forceRefresh) }
        val accDeferred = viewModelScope.async { accountingApi.getAccounting("30d", forceRefresh = forceRefresh) }
        val dashResult = dashDeferred.await()
        val hubResult = hubDeferred.await()
        val pmResult = pmDeferred.await()
        val accResult = accDeferred.await()
        // Only a dashboard failure produces Error. A failed delivery hub, payment methods or
        // accounting call just leaves that field null or empty in an otherwise normal Content.
        dashResult.fold(
            onSuccess = { dash ->
                val hub = hubResult.getOrNull()
                val pms = pmResult.getOrNull()?.paymentMethods ?: emptyList()
                val accSummary = accResult.getOrNull()?.escrowSummary
                _state.value = UiState.Content(
                    hasShop = dash.hasShop,
                    shop = dash.shop,
                    stats = dash.stats,
                    recentOrders = dash.recentOrders,
                    recentReviews = dash.recentReviews,
                    escrowSummary = dash.escrowSummary,
                    deliveryHub = hub,
                    paymentMethods = pms,
                    accountingEscrowSummary = accSummary
                )
            },
            onFailure = { err ->
                _state.value = UiState.Error(err.message ?: "Erreur inconnue")
            }
        )
    }
}
