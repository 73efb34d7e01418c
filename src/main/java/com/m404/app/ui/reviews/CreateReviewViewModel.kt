/*
 * Drives a review-creation screen. load asks ReviewApi whether the order and shop are eligible,
 * then opens an editable form or shows an error. The setters change one field of a Form state and
 * leave every other state as it is, so they only take effect once load has produced a Form. submit
 * reads that form and the ids stored by load, marks the form as submitting, then replaces it with
 * Success or with the same form carrying an error.
 */
package com.m404.app.ui.reviews

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.ReviewApi
import com.m404.shared.model.CreateReviewRequest
import com.m404.shared.model.ReviewCheckResponse

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CreateReviewViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        data class Form(
            val check: ReviewCheckResponse,
            val rating: Int = 0,
            val title: String = "",
            val comment: String = "",
            val isAnonymous: Boolean = false,
            val isSubmitting: Boolean = false,
            val error: String? = null
        ) : UiState()
        data class Success(val message: String) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val api = ReviewApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Set by load and read by submit, which returns without sending while either is null.
     */
    private var orderId: String? = null
    private var shopId: String? = null

    fun load(orderId: String, shopId: String) {
        this.orderId = orderId
        this.shopId = shopId
        viewModelScope.launch {
            // Each call goes back to Loading, so reloading discards any form in progress.
            _state.value = UiState.Loading
            api.checkEligibility(orderId, shopId)
                .fold(
                    onSuccess = { check ->
                        if (check.eligible) _state.value = UiState.Form(check)
                        else _state.value = UiState.Error(check.error ?: "Non eligible")
                    },
                    onFailure = { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
                )
        }
    }

    fun setRating(rating: Int) {
        // update swaps the value in a compare-and-set loop, so concurrent setter calls do not
        // overwrite each other.
        _state.update { if (it is UiState.Form) it.copy(rating = rating) else it }
    }

    fun setTitle(title: String) {
        _state.update { if (it is UiState.Form) it.copy(title = title) else it }
    }

    fun setComment(comment: String) {
        _state.update { if (it is UiState.Form) it.copy(comment = comment) else it }
    }

    fun setAnonymous(anonymous: Boolean) {
        _state.update { if (it is UiState.Form) it.copy(isAnonymous = anonymous) else it }
    }

    fun submit() {
        val formState = _state.value as? UiState.Form ?: return
        // A rating of 0 is the form's unrated default; a rejected submit returns silently and sets
        // no error.
        if (formState.rating == 0 || formState.comment.isBlank()) return
        val sid = shopId ?: return
        val oid = orderId ?: return

        viewModelScope.launch {
            // formState was captured before launch, so edits made during the request are
            // overwritten by the result states below.
            _state.value = formState.copy(isSubmitting = true, error = null)
            // A blank title is sent as null, while the comment is sent as typed.
            api.submitReview(
                oid,
                sid,
                CreateReviewRequest(
                    formState.rating,
                    formState.title.ifBlank { null },
                    formState.comment,
                    formState.isAnonymous
                )
            ).fold(
                onSuccess = { response ->
                    if (response.success) {
                        _state.value = UiState.Success(response.message ?: "Avis publie !")
                    } else {
                        _state.value = formState.copy(isSubmitting = false, error = response.error ?: "Erreur")
                    }
                },
                onFailure = {
                    _state.value = formState.copy(isSubmitting = false, error = it.message)
                }
            )
        }
    }
}
