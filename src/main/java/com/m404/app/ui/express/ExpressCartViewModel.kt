/*
 * Holds the express cart screen state as a single StateFlow that moves between Loading, Content,
 * Empty and Error. Every read of the cart goes through fetchSummary, which rebuilds Content from
 * the server summary. Item changes that the server accepts trigger a refetch, while changes it
 * rejects keep the current Content and only add a toastMessage. Location and instructions change
 * the local Content first and reach the server after a 500 ms debounce. All mutating calls act
 * only while the state is Content.
 */
package com.m404.app.ui.express

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.ExpressApi
import com.m404.shared.model.ExpressShopGroupDto
import com.m404.shared.model.ValidationResult

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ExpressCartViewModel : ViewModel() {

    private val api = ExpressApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    sealed class UiState {
        data object Loading : UiState()
        // isUpdating, isClearing and toastMessage exist only on the client; fetchSummary builds a
        // new Content, which puts them back to their defaults.
        data class Content(
            val shopGroups: List<ExpressShopGroupDto>,
            val subtotal: Double,
            val totalSurcharges: Double,
            val grandTotal: Double,
            val totalItems: Int,
            val deliveryLat: Double?,
            val deliveryLng: Double?,
            val deliveryInstructions: String?,
            val expiresAt: String?,
            val validation: ValidationResult?,
            val isUpdating: Boolean = false,
            val isClearing: Boolean = false,
            val toastMessage: String? = null,
            val expressType: String = "delivery"
        ) : UiState()
        // fetchSummary and a successful clearCart both use this default message.
        data class Empty(val message: String = "Votre panier express est vide") : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Keyed by item id so that debouncing one item never cancels a pending change to another; each
     * item's entry is overwritten by that item's next call.
     */
    private val quantityDebounceJobs = mutableMapOf<Int, Job>()
    /**
     * Unlike the quantity map, each of these is one shared job, so only the last call within the
     * window is sent.
     */
    private var instructionsDebounceJob: Job? = null
    private var locationDebounceJob: Job? = null

    /**
     * Because load runs from the constructor, the first value any collector sees is Loading.
     */
    init {
        load()
    }

    /**
     * Shows Loading before fetching, whereas refresh leaves the current state on screen until the
     * new result replaces it.
     */
    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchSummary()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            fetchSummary()
        }
    }

    /**
     * Repeated calls for the same item within 300 ms collapse into one request carrying only the
     * last quantity. A later call for that item also cancels an earlier job that has already
     * passed its delay and is waiting on the request.
     */
    fun updateQuantity(itemId: Int, quantity: Int) {
        quantityDebounceJobs[itemId]?.cancel()
        quantityDebounceJobs[itemId] = viewModelScope.launch {
            delay(300) // 300ms debounce
            // The state is read after the delay, so it reflects anything that changed during the
            // wait; if it is no longer Content (for example Loading or Error), the change is
            // dropped and no request is made.
            val current = _state.value
            if (current !is UiState.Content) return@launch

            // Show the updating indicator while the request runs
            _state.value = current.copy(isUpdating = true, toastMessage = null)

            // When the request succeeds, the refetch replaces the whole Content, which also clears
            // isUpdating; no explicit reset is needed on that path.
            api.updateExpressCartItem(itemId, quantity)
                .onSuccess { response ->
                    if (response.success) {
                        fetchSummary()
                    } else {
                        // update works on the latest state rather than on current, because a
                        // refresh or another call may have replaced the state while the request
                        // ran; a server-side error is preferred over its message.
                        _state.update { state ->
                            if (state is UiState.Content) {
                                state.copy(
                                    isUpdating = false,
                                    toastMessage = response.error ?: response.message
                                )
                            } else state
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            state.copy(
                                isUpdating = false,
                                toastMessage = e.message ?: "Erreur"
                            )
                        } else state
                    }
                }
        }
    }

    /**
     * Not debounced: every call sends its own request, and results are handled the same way as in
     * updateQuantity.
     */
    fun removeItem(itemId: Int) {
        viewModelScope.launch {
            val current = _state.value
            if (current !is UiState.Content) return@launch

            _state.value = current.copy(isUpdating = true, toastMessage = null)

            api.removeExpressCartItem(itemId)
                .onSuccess { response ->
                    if (response.success) {
                        fetchSummary()
                    } else {
                        _state.update { state ->
                            if (state is UiState.Content) {
                                state.copy(
                                    isUpdating = false,
                                    toastMessage = response.error ?: response.message
                                )
                            } else state
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            state.copy(
                                isUpdating = false,
                                toastMessage = e.message ?: "Erreur"
                            )
                        } else state
                    }
                }
        }
    }

    /**
     * On success this moves straight to Empty without refetching, so the totals in Content are
     * discarded locally.
     */
    fun clearCart() {
        viewModelScope.launch {
            val current = _state.value
            if (current !is UiState.Content) return@launch

            _state.value = current.copy(isClearing = true, toastMessage = null)

            api.clearExpressCart()
                .onSuccess { response ->
                    if (response.success) {
                        _state.value = UiState.Empty()
                    } else {
                        _state.update { state ->
                            if (state is UiState.Content) {
                                state.copy(
                                    isClearing = false,
                                    toastMessage = response.error ?: response.message
                                )
                            } else state
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            state.copy(
                                isClearing = false,
                                toastMessage = e.message ?: "Erreur"
                            )
                        } else state
                    }
                }
        }
    }

    /**
     * The local copy is applied only while the state is Content, but the debounced request is sent
     * regardless of state.
     */
    fun updateDeliveryLocation(lat: Double, lng: Double) {
        // Optimistic local update
        _state.update { current ->
            if (current is UiState.Content) {
                current.copy(
                    deliveryLat = lat,
                    deliveryLng = lng
                )
            } else current
        }

        // Debounce API call (500ms)
        locationDebounceJob?.cancel()
        locationDebounceJob = viewModelScope.launch {
            delay(500)
            // Sends coordinates only, without the instructions argument used by
            // updateDeliveryInstructions.
            api.updateExpressCartLocation(lat = lat, lng = lng)
        }
    }

    fun updateDeliveryInstructions(instructions: String) {
        // Optimistic local update
        _state.update { current ->
            if (current is UiState.Content) {
                current.copy(deliveryInstructions = instructions)
            } else current
        }

        // Debounce API call (500ms)
        instructionsDebounceJob?.cancel()
        instructionsDebounceJob = viewModelScope.launch {
            delay(500)
            // Coordinates are read at send time, so a location picked during the wait is included;
            // when no location is set yet, the instructions stay local and no request is made.
            val content = _state.value as? UiState.Content ?: return@launch
            val lat = content.deliveryLat ?: return@launch
            val lng = content.deliveryLng ?: return@launch
            api.updateExpressCartLocation(
                lat = lat,
                lng = lng,
                instructions = instructions
            )
        }
    }

    /**
     * StateFlow keeps its last value, so a message that is not cleared here would show again to
     * every new collector.
     */
    fun clearToastMessage() {
        _state.update { current ->
            if (current is UiState.Content) {
                current.copy(toastMessage = null)
            } else current
        }
    }

    /**
     * A cart counts as empty if the server flags it or sends no shop groups, even when other
     * totals are present. A failure replaces Content with Error, after which every mutating method
     * returns early until load or refresh succeeds. Any location or instructions edited locally
     * are overwritten by the server values.
     */
    private suspend fun fetchSummary() {
        api.getExpressCartSummary()
            .onSuccess { response ->
                if (response.empty || response.shopGroups.isEmpty()) {
                    _state.value = UiState.Empty()
                } else {
                    _state.value = UiState.Content(
                        shopGroups = response.shopGroups,
                        subtotal = response.subtotal,
                        totalSurcharges = response.totalSurcharges,
                        grandTotal = response.grandTotal,
                        totalItems = response.totalItems,
                        deliveryLat = response.deliveryLat,
                        deliveryLng = response.deliveryLng,
                        deliveryInstructions = response.deliveryInstructions,
                        expiresAt = response.expiresAt,
                        validation = response.validation,
                        expressType = response.expressType
                    )
                }
            }
            .onFailure { e ->
                _state.value = UiState.Error(
                    e.message ?: "Erreur lors du chargement du panier"
                )
            }
    }
}
