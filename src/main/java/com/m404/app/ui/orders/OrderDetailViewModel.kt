/*
 * Holds the state of an order detail screen as a StateFlow that is Loading, Content or Error, and
 * gets its data through an OrderApi built from the app-wide HTTP client and cache manager. load
 * and refresh start a fetch held in loadJob and cancel the one before it; fetchOrder turns the
 * result into Content, Error or, on a failed refresh, a toast. The four order actions run only
 * while Content is shown and after load has set an id. Each sets its busy flag, calls the API,
 * then either swaps in the returned order or clears the flag and puts an error into toastMessage,
 * which the UI clears via clearToastMessage.
 */
package com.m404.app.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.OrderApi
import com.m404.shared.model.OrderDetailDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrderDetailViewModel : ViewModel() {

    /**
     * Content carries one busy flag per action. Building a new Content from a fetch or a
     * successful action resets every flag to false and the toast to the new message.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val order: OrderDetailDto,
            val isMarkingReceived: Boolean = false,
            val isConfirmingDelivery: Boolean = false,
            val isConfirmingExpress: Boolean = false,
            val isCancellingExpress: Boolean = false,
            val isRefreshing: Boolean = false,
            val toastMessage: String? = null,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Built when the ViewModel is created, so MarketplaceApp.instance must already be set by then.
     */
    private val api = OrderApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager,
    )
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state
    /**
     * Set only by load. refresh and the four actions return without doing anything while it is
     * null.
     */
    private var currentOrderId: String? = null
    /**
     * Only fetches from load and refresh are tracked here. Action coroutines are not stored, so
     * they are never cancelled by a new load.
     */
    private var loadJob: Job? = null

    fun load(orderId: String) {
        // A repeat call for the same id is skipped only once Content is shown. For example,
        // load("A") after "A" succeeded returns at once, but after "A" ended in Error it fetches
        // again.
        if (orderId == currentOrderId && _state.value is UiState.Content) return
        currentOrderId = orderId
        // Cancelling first stops a slower fetch for an earlier id from overwriting the state for
        // the new one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = UiState.Loading
            fetchOrder(orderId)
        }
    }

    fun refresh() {
        val id = currentOrderId ?: return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // While Content is shown it stays visible with isRefreshing set. From Loading or Error
            // the state is left as is until fetchOrder finishes.
            _state.update { current ->
                if (current is UiState.Content) current.copy(isRefreshing = true)
                else current
            }
            // forceRefresh goes to getOrder and also decides, in fetchOrder, whether a failure
            // becomes a toast or an Error screen.
            fetchOrder(id, forceRefresh = true)
        }
    }

    fun markReceived() {
        viewModelScope.launch {
            // Reads one snapshot of the state. Taps while Loading or Error are dropped without
            // feedback.
            val content = _state.value as? UiState.Content ?: return@launch
            val id = currentOrderId ?: return@launch
            // Clears any old toast so the outcome of this action is the only message shown.
            _state.value = content.copy(isMarkingReceived = true, toastMessage = null)
            api.markReceived(id).fold(
                onSuccess = { response ->
                    val order = response.order
                    if (response.success && order != null) {
                        // Replacing the whole Content also clears every other busy flag and
                        // isRefreshing, not just isMarkingReceived.
                        _state.value = UiState.Content(
                            order = order,
                            toastMessage = response.message,
                        )
                    } else {
                        // update works on the current state rather than the snapshot, keeping any
                        // changes made during the call. The fallback text is used only when
                        // response.error is null.
                        _state.update { c ->
                            if (c is UiState.Content) c.copy(
                                isMarkingReceived = false,
                                toastMessage = response.error ?: "Erreur",
                            ) else c
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { c ->
                        if (c is UiState.Content) c.copy(
                            isMarkingReceived = false,
                            toastMessage = e.message ?: "Erreur",
                        ) else c
                    }
                },
            )
        }
    }

    fun confirmDelivery() {
        viewModelScope.launch {
            val content = _state.value as? UiState.Content ?: return@launch
            val id = currentOrderId ?: return@launch
            _state.value = content.copy(isConfirmingDelivery = true, toastMessage = null)
            api.confirmDelivery(id).fold(
                onSuccess = { response ->
                    val order = response.order
                    if (response.success && order != null) {
                        _state.value = UiState.Content(
                            order = order,
                            toastMessage = response.message,
                        )
                    } else {
                        // Unlike markReceived, the text comes from response.message, and "Erreur"
                        // replaces it only when it is an empty string.
                        _state.update { c ->
                            if (c is UiState.Content) c.copy(
                                isConfirmingDelivery = false,
                                toastMessage = response.message.ifEmpty { "Erreur" },
                            ) else c
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { c ->
                        if (c is UiState.Content) c.copy(
                            isConfirmingDelivery = false,
                            toastMessage = e.message ?: "Erreur",
                        ) else c
                    }
                },
            )
        }
    }

    fun confirmExpressDelivery() {
        viewModelScope.launch {
            val content = _state.value as? UiState.Content ?: return@launch
            val id = currentOrderId ?: return@launch
            // Same flow as markReceived, using the isConfirmingExpress flag.
            _state.value = content.copy(isConfirmingExpress = true, toastMessage = null)
            api.confirmExpressDelivery(id).fold(
                onSuccess = { response ->
                    val order = response.order
                    if (response.success && order != null) {
                        _state.value = UiState.Content(
                            order = order,
                            toastMessage = response.message,
                        )
                    } else {
                        _state.update { c ->
                            if (c is UiState.Content) c.copy(
                                isConfirmingExpress = false,
                                toastMessage = response.error ?: "Erreur",
                            ) else c
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { c ->
                        if (c is UiState.Content) c.copy(
                            isConfirmingExpress = false,
                            toastMessage = e.message ?: "Erreur",
                        ) else c
                    }
                },
            )
        }
    }

    fun cancelExpress() {
        viewModelScope.launch {
            val content = _state.value as? UiState.Content ?: return@launch
            val id = currentOrderId ?: return@launch
            _state.value = content.copy(isCancellingExpress = true, toastMessage = null)
            api.cancelExpress(id).fold(
                onSuccess = { response ->
                    val order = response.order
                    if (response.success && order != null) {
                        _state.value = UiState.Content(
                            order = order,
                            toastMessage = response.message,
                        )
                    } else {
                        // As in confirmDelivery, the message field is shown and the fallback
                        // applies only to an empty string.
                        _state.update { c ->
                            if (c is UiState.Content) c.copy(
                                isCancellingExpress = false,
                                toastMessage = response.message.ifEmpty { "Erreur" },
                            ) else c
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { c ->
                        if (c is UiState.Content) c.copy(
                            isCancellingExpress = false,
                            toastMessage = e.message ?: "Erreur",
                        ) else c
                    }
                },
            )
        }
    }

    /**
     * Has no effect unless Content is shown.
     */
    fun clearToastMessage() {
        _state.update { c ->
            if (c is UiState.Content) c.copy(toastMessage = null) else c
        }
    }

    /**
     * On success it always writes a fresh Content, which drops any busy flag, isRefreshing and
     * pending toast.
     */
    private suspend fun fetchOrder(orderId: String, forceRefresh: Boolean = false) {
        api.getOrder(orderId, forceRefresh = forceRefresh).fold(
            onSuccess = { response ->
                _state.value = UiState.Content(order = response.order)
            },
            onFailure = { e ->
                // Lors d'un rafraîchissement, le contenu reste affiché et l'erreur passe en toast.
                val current = _state.value
                if (current is UiState.Content && forceRefresh) {
                    // The order stays on screen only when this is a refresh and Content is still
                    // shown. The error then becomes a toast and the spinner stops.
                    _state.value = current.copy(
                        isRefreshing = false,
                        toastMessage = e.message ?: "Erreur lors du chargement",
                    )
                } else {
                    // A failed first load, or a failed refresh that started from Error or Loading,
                    // replaces the screen with Error.
                    _state.value = UiState.Error(e.message ?: "Erreur lors du chargement")
                }
            },
        )
    }
}
