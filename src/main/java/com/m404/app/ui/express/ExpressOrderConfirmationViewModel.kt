/*
 * Shows an express order's live status and lets the user confirm its delivery. startPolling
 * fetches the status every ten seconds and publishes each result as a UiState through state.
 * Polling stops once the order or its assignment reports "completed", or when the view model is
 * cleared. confirmDelivery sets isConfirming on the current Tracking state, calls the confirm
 * endpoint, then fetches the status again. Both paths write the same _state, so each update either
 * carries isConfirming over or resets it.
 */
package com.m404.app.ui.express

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.ExpressApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.ExpressAssignmentDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ExpressOrderConfirmationViewModel : ViewModel() {
    private val api = ExpressApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )

    sealed class UiState {
        data object Loading : UiState()
        data class Tracking(
            val orderStatus: String,
            val assignment: ExpressAssignmentDto?,
            val isConfirming: Boolean = false
        ) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var isPolling = false

    fun startPolling(orderId: String) {
        // A second call while a loop is running returns at once, so only one loop runs per view
        // model.
        if (isPolling) return
        isPolling = true

        viewModelScope.launch {
            var completed = false
            while (isPolling && !completed) {
                // On a failed fetch the state stays unchanged and the loop tries again after the
                // delay. isConfirming is copied from the previous Tracking state, so a poll
                // doesn't hide a confirmation that is still running.
                api.getExpressStatus(orderId).onSuccess { response ->
                    _state.value = UiState.Tracking(
                        response.orderStatus, response.assignment,
                        (_state.value as? UiState.Tracking)?.isConfirming == true
                    )
                    if (response.orderStatus == "completed" ||
                        response.assignment?.status == "completed") {
                        isPolling = false
                        completed = true
                    }
                }
                delay(10_000) // 10초 폴링
            }
        }
    }

    fun confirmDelivery(orderId: String) {
        viewModelScope.launch {
            val current = _state.value
            // While the state is still Loading, confirming does nothing.
            if (current !is UiState.Tracking) return@launch
            _state.value = current.copy(isConfirming = true)

            // The new Tracking built after a successful confirm uses the default isConfirming of
            // false.
            api.confirmExpressDelivery(orderId).onSuccess {
                // 성공 후 상태 다시 조회
                api.getExpressStatus(orderId).onSuccess { response ->
                    _state.value = UiState.Tracking(response.orderStatus, response.assignment)
                }.onFailure {
                    // Clears the flag on the latest state, so any poll update made meanwhile is
                    // kept.
                    (_state.value as? UiState.Tracking)?.let { _state.value = it.copy(isConfirming = false) }
                }
            }.onFailure {
                (_state.value as? UiState.Tracking)?.let { _state.value = it.copy(isConfirming = false) }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Setting the flag to false lets the polling loop's while check end the loop.
        isPolling = false
    }
}
