/*
 * Loads one delivery into a StateFlow of UiState and runs status changes, cash confirmation and
 * proof-photo upload against it. Each action acts only while the state is Content: it sets a busy
 * flag, calls the API, and on success calls load, which replaces the whole Content with a fresh
 * one.
 */
package com.m404.app.ui.livreur

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.data.api.LivreurApi
import com.m404.app.data.api.ProofPhotoApi
import com.m404.shared.model.LivreurCashReceivedResponse
import com.m404.shared.model.LivreurDeliveryDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LivreurDeliveryDetailViewModel : ViewModel() {

    private val api = LivreurApi(MarketplaceApp.getInstance().httpClient)
    private val proofPhotoApi = ProofPhotoApi()

    /**
     * Content carries the busy flags and chosen photo beside the delivery, so a reload drops them
     * back to their defaults.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val delivery: LivreurDeliveryDto,
            val isUpdating: Boolean = false,
            val proofPhotoUri: Uri? = null,
            val isUploadingPhoto: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Each call shows Loading first, then either a fresh Content or an Error whose message falls
     * back to a string resource when the exception has none.
     */
    fun load(deliveryId: String) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            api.getDeliveryDetail(deliveryId)
                .onSuccess { _state.value = UiState.Content(it.delivery) }
                .onFailure { _state.value = UiState.Error(it.message ?: MarketplaceApp.getInstance().getString(R.string.livreur_loading_error)) }
        }
    }

    /**
     * On failure it restores the snapshot taken before the request, so isUpdating returns to false
     * along with the earlier fields.
     */
    suspend fun updateStatus(deliveryId: String, status: String) {
        val current = _state.value
        if (current is UiState.Content) {
            _state.value = current.copy(isUpdating = true)
            api.updateDeliveryStatus(deliveryId, status)
                .onSuccess { load(deliveryId) }
                .onFailure { _state.value = current.copy(isUpdating = false) }
        }
    }

    /**
     * Ignored while Loading or Error, so a photo picked then is not kept.
     */
    fun setProofPhotoUri(uri: Uri?) {
        val current = _state.value
        if (current is UiState.Content) {
            _state.value = current.copy(proofPhotoUri = uri)
        }
    }

    fun uploadProofPhoto(deliveryId: String, photoBytes: ByteArray, mimeType: String) {
        val current = _state.value
        if (current !is UiState.Content) return
        // The flag is set before the coroutine starts, so the UI sees the upload as busy at once.
        _state.value = current.copy(isUploadingPhoto = true)
        viewModelScope.launch {
            proofPhotoApi.uploadDeliveryProof(deliveryId, photoBytes, mimeType)
                .onSuccess {
                    // Applies to the latest Content, so any state change made during the upload
                    // is kept.
                    (_state.value as? UiState.Content)?.let { _state.value = it.copy(proofPhotoUri = null, isUploadingPhoto = false) }
                    // The reload shows Loading, then a Content whose flags and photo are back to
                    // their defaults.
                    load(deliveryId)
                }
                .onFailure { (_state.value as? UiState.Content)?.let { _state.value = it.copy(isUploadingPhoto = false) } }
        }
    }

    /**
     * The caller receives the API result; without Content it fails at once and sends no request.
     */
    suspend fun cashReceived(deliveryId: String, amount: Double): Result<LivreurCashReceivedResponse> {
        val current = _state.value
        if (current !is UiState.Content) return Result.failure(Exception("Invalid state"))
        _state.value = current.copy(isUpdating = true)
        return api.cashReceived(deliveryId, amount)
            .onSuccess { load(deliveryId) }
            .onFailure { _state.value = current.copy(isUpdating = false) }
    }
}
