/*
 * Drives a vendor's order detail screen by loading one order through VendorOrderApi into a single
 * StateFlow that is Loading, Error or Content, and applying every user action as an immutable copy
 * of Content. Item status changes, tracking submission and proof photo upload each set a busy
 * flag, call their API in viewModelScope, reload the order through fetchOrder on success, then
 * clear the flag and set a toast message. load has to run first, because refresh,
 * markItemProcessing and submitTracking return early while currentOrderId is null. The password
 * from the last accepted tracking submission is held in the companion object and pre-fills later
 * tracking forms.
 */
package com.m404.app.ui.vendor

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ProofPhotoApi
import com.m404.shared.api.VendorOrderApi
import com.m404.shared.model.VendorOrderDetailDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorOrderDetailViewModel : ViewModel() {

    private val api = VendorOrderApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager,
    )

    private val proofPhotoApi = ProofPhotoApi()

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        // Content carries the order together with all transient form state. isUpdatingItem and
        // showTrackingForm hold one item id or null. The password default reads cachedPassword
        // when the object is built, so a Content created after an accepted submission starts with
        // that password.
        data class Content(
            val order: VendorOrderDetailDto,
            val isUpdatingItem: Int? = null,
            val showTrackingForm: Int? = null,
            val trackingNumber: String = "",
            val trackingCarrier: String = "",
            val password: String = cachedPassword ?: "",
            val isSendingTracking: Boolean = false,
            val toastMessage: String? = null,
            val proofPhotoUri: Uri? = null,
            val isUploadingPhoto: Boolean = false,
        ) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * This is set only by load and is read by refresh, markItemProcessing and submitTracking.
     * uploadProofPhoto receives its order id as a parameter instead.
     */
    private var currentOrderId: String? = null

    fun load(orderId: String) {
        // A repeat call with the same id while Content is shown does nothing, which keeps the
        // shown order and the typed form fields. A different id, or the same id after Error or
        // during Loading, fetches again.
        if (orderId == currentOrderId && _state.value is UiState.Content) return
        currentOrderId = orderId

        viewModelScope.launch {
            // fetchOrder writes Error only when the state is Loading, so setting Loading here is
            // what makes a failed first load show as an error.
            _state.value = UiState.Loading
            fetchOrder(orderId)
        }
    }

    /**
     * The current state stays on screen during the fetch. A failed refresh leaves the old Content
     * unchanged.
     */
    fun refresh() {
        val orderId = currentOrderId ?: return
        viewModelScope.launch {
            fetchOrder(orderId)
        }
    }

    fun markItemProcessing(itemId: Int) {
        val orderId = currentOrderId ?: return
        val current = _state.value as? UiState.Content ?: return

        // Being a single Int, this marks at most one item row as busy at a time.
        _state.value = current.copy(isUpdatingItem = itemId)

        viewModelScope.launch {
            api.updateItemStatus(orderId, itemId, "processing")
                .onSuccess { response ->
                    if (response.success) {
                        // Reload order to get fresh data
                        fetchOrder(orderId)
                        // fetchOrder suspends until the reload ends, so the flag and toast land on
                        // the refreshed order. update is used instead of current.copy because the
                        // state may have changed while the request ran.
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                isUpdatingItem = null,
                                toastMessage = response.message,
                            ) else it
                        }
                    } else {
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                isUpdatingItem = null,
                                toastMessage = response.message,
                            ) else it
                        }
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // The exception message is used when present, otherwise the generic text.
                        if (it is UiState.Content) it.copy(
                            isUpdatingItem = null,
                            toastMessage = error.message ?: "Erreur",
                        ) else it
                    }
                }
        }
    }

    /**
     * Opening the form clears number and carrier and pre-fills the password from the cache. Only
     * one form can be open, since showTrackingForm holds one item id.
     */
    fun showTrackingForm(itemId: Int) {
        _state.update {
            if (it is UiState.Content) it.copy(
                showTrackingForm = itemId,
                trackingNumber = "",
                trackingCarrier = "",
                password = cachedPassword ?: "",
            ) else it
        }
    }

    fun hideTrackingForm() {
        _state.update {
            if (it is UiState.Content) it.copy(showTrackingForm = null) else it
        }
    }

    fun updateTrackingNumber(value: String) {
        _state.update {
            if (it is UiState.Content) it.copy(trackingNumber = value) else it
        }
    }

    fun updateCarrier(value: String) {
        _state.update {
            if (it is UiState.Content) it.copy(trackingCarrier = value) else it
        }
    }

    fun updatePassword(value: String) {
        _state.update {
            if (it is UiState.Content) it.copy(password = value) else it
        }
    }

    fun submitTracking() {
        val orderId = currentOrderId ?: return
        val current = _state.value as? UiState.Content ?: return
        // Without an open form there is no item to attach tracking to, so the call returns.
        val itemId = current.showTrackingForm ?: return

        // All three fields must be non-blank. For example, a carrier of "  " counts as blank, so
        // only the toast is set and no request is sent.
        if (current.trackingNumber.isBlank() || current.trackingCarrier.isBlank() || current.password.isBlank()) {
            _state.value = current.copy(toastMessage = "Veuillez remplir tous les champs.")
            return
        }

        _state.value = current.copy(isSendingTracking = true)

        viewModelScope.launch {
            // The values captured in current are sent, so edits typed while the request is in
            // flight are not included.
            api.addTracking(
                orderId,
                itemId,
                current.trackingNumber,
                current.trackingCarrier,
                current.password,
            ).onSuccess { response ->
                if (response.success) {
                    // Remember the password for the next tracking form
                    cachedPassword = current.password
                    // Reload order
                    fetchOrder(orderId)
                    // The form closes only on success.
                    _state.update {
                        if (it is UiState.Content) it.copy(
                            showTrackingForm = null,
                            isSendingTracking = false,
                            toastMessage = response.message,
                        ) else it
                    }
                } else {
                    // On a rejected response the form stays open with its typed values, so the
                    // user can retry.
                    _state.update {
                        if (it is UiState.Content) it.copy(
                            isSendingTracking = false,
                            toastMessage = response.message,
                        ) else it
                    }
                }
            }.onFailure { error ->
                _state.update {
                    if (it is UiState.Content) it.copy(
                        isSendingTracking = false,
                        toastMessage = error.message ?: "Erreur",
                    ) else it
                }
            }
        }
    }

    fun setProofPhotoUri(uri: Uri?) {
        _state.update {
            if (it is UiState.Content) it.copy(proofPhotoUri = uri) else it
        }
    }

    /**
     * The bytes and MIME type are passed through unchanged to ProofPhotoApi.
     */
    fun uploadProofPhoto(orderId: String, itemId: Int, photoBytes: ByteArray, mimeType: String) {
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(isUploadingPhoto = true)

        viewModelScope.launch {
            proofPhotoApi.uploadShipmentProof(orderId, itemId, photoBytes, mimeType)
                .onSuccess { response ->
                    if (response.success) {
                        // forceRefresh = true is passed only here; the other reloads use the
                        // default false.
                        fetchOrder(orderId, forceRefresh = true)
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                toastMessage = "Photo de preuve envoyee",
                                proofPhotoUri = null,
                                isUploadingPhoto = false,
                            ) else it
                        }
                    } else {
                        // An empty server message falls back to the generic text.
                        _state.update {
                            if (it is UiState.Content) it.copy(
                                toastMessage = response.message.ifEmpty { "Erreur" },
                                isUploadingPhoto = false,
                            ) else it
                        }
                    }
                }
                .onFailure { error ->
                    _state.update {
                        if (it is UiState.Content) it.copy(
                            toastMessage = error.message ?: "Erreur",
                            isUploadingPhoto = false,
                        ) else it
                    }
                }
        }
    }

    /**
     * StateFlow drops a value equal to the current one, so resetting to null lets a later
     * identical message register as a new value.
     */
    fun clearToastMessage() {
        _state.update {
            if (it is UiState.Content) it.copy(toastMessage = null) else it
        }
    }

    /**
     * On success only the order is swapped and the other Content fields are kept. From Loading or
     * Error, a fresh Content with default fields is built.
     */
    private suspend fun fetchOrder(orderId: String, forceRefresh: Boolean = false) {
        api.getOrder(orderId, forceRefresh)
            .onSuccess { response ->
                val currentState = _state.value
                if (currentState is UiState.Content) {
                    _state.value = currentState.copy(order = response.order)
                } else {
                    _state.value = UiState.Content(order = response.order)
                }
            }
            .onFailure { error ->
                if (_state.value is UiState.Loading) {
                    // From Content, a failed reload leaves the previous order in place. From
                    // Error, the state stays as it is.
                    _state.value = UiState.Error(error.message ?: "Erreur lors du chargement")
                }
            }
    }

    /**
     * cachedPassword belongs to the class rather than to an instance, so a new ViewModel instance
     * still sees it. It is assigned only after an accepted addTracking response.
     */
    companion object {
        // Password of the last successful tracking submission, kept in memory only
        var cachedPassword: String? = null
            set(value) { field = value }
    }
}
