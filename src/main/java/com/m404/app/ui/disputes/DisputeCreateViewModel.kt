/*
 * Drives a dispute-opening screen through one state flow. load stores the order and shop ids,
 * checks eligibility, and moves the state from Loading to an editable Form or to Error. The two
 * setters change only a Form state and leave any other state as it is. submit reads the stored
 * ids, so it does nothing until load has run, and it ends in Success or back in Form with an
 * error.
 */
package com.m404.app.ui.disputes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.DisputeApi
import com.m404.shared.model.CreateDisputeRequest
import com.m404.shared.model.DisputeCheckResponse
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DisputeCreateViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        data class Form(val check: DisputeCheckResponse, val selectedReason: String = "", val description: String = "", val isSubmitting: Boolean = false, val error: String? = null) : UiState()
        data class Success(val disputeId: String, val message: String) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state
    private val api = DisputeApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)
    private var orderId: String? = null
    private var shopId: String? = null

    fun load(orderId: String, shopId: String) {
        this.orderId = orderId
        this.shopId = shopId
        viewModelScope.launch {
            // Resets to Loading so that a repeated load replaces the previous form or result while
            // the new check runs.
            _state.value = UiState.Loading
            api.checkEligibility(orderId, shopId).fold(
                onSuccess = { check ->
                    if (check.eligible) _state.value = UiState.Form(check)
                    else _state.value = UiState.Error(check.error ?: "Non eligible")
                },
                onFailure = { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
            )
        }
    }

    fun setReason(reason: String) {
        _state.update { if (it is UiState.Form) it.copy(selectedReason = reason) else it }
    }

    fun setDescription(description: String) {
        _state.update { if (it is UiState.Form) it.copy(description = description) else it }
    }

    fun submit() {
        // Later states are copied from this snapshot, so the reason and description kept
        // afterwards are the ones that were submitted.
        val form = _state.value as? UiState.Form ?: return
        // A reason is required and the description must be at least 20 characters
        if (form.selectedReason.isBlank() || form.description.length < 20) return
        val oid = orderId ?: return
        val sid = shopId ?: return
        viewModelScope.launch {
            // Clears any earlier error before the request starts.
            _state.value = form.copy(isSubmitting = true, error = null)
            api.openDispute(oid, sid, CreateDisputeRequest(form.selectedReason, form.description)).fold(
                onSuccess = { r ->
                    val dispute = r.dispute
                    if (r.success && dispute != null) {
                        _state.value = UiState.Success(dispute.id, r.message ?: "Litige ouvert")
                    } else {
                        // A response that lacks success or a dispute keeps the form, clears
                        // isSubmitting and stores the server error or a fallback text.
                        _state.value = form.copy(isSubmitting = false, error = r.error ?: "Erreur")
                    }
                },
                onFailure = { _state.value = form.copy(isSubmitting = false, error = it.message) }
            )
        }
    }
}
