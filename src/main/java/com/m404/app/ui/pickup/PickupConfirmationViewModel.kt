/*
 * Runs a pickup confirmation screen and publishes Loading, Content, Confirmed or Error through a
 * StateFlow. load fetches the order's pickup status once. If any confirmation still lacks
 * confirmedAt, it starts a 10-second poll that only watches for full confirmation, plus a
 * one-second countdown that decrements remainingSeconds in the current Content state. Both jobs
 * run in viewModelScope and are cancelled together once all confirmations are present or the
 * ViewModel is cleared.
 */
package com.m404.app.ui.pickup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.PickupClientApi
import com.m404.shared.model.PickupConfirmationDto
import com.m404.shared.network.PlatformHttpClient
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PickupConfirmationViewModel : ViewModel() {

    /**
     * The cast throws ClassCastException at construction if the app's httpClient is not a
     * PlatformHttpClient.
     */
    private val api = PickupClientApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val orderId: String,
            val orderNumber: String,
            val confirmations: List<PickupConfirmationDto>,
            val isConfirmed: Boolean,
            val remainingSeconds: Long,
            val pickupDescription: String? = null,
            val pickupLat: Double? = null,
            val pickupLng: Double? = null,
        ) : UiState()
        data class Confirmed(val orderNumber: String, val message: String = "Retrait confirme !") : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var pollingJob: Job? = null
    private var countdownJob: Job? = null

    fun load(orderId: String) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchStatus(orderId)
        }
    }

    private suspend fun fetchStatus(orderId: String) {
        api.getPickupStatus(orderId, forceRefresh = true)
            .onSuccess { status ->
                val confirmations = status.pickupConfirmations
                // The isNotEmpty check is needed because all() on an empty list is true, so an
                // order with no confirmations stays in Content and keeps polling.
                val allConfirmed = confirmations.isNotEmpty() && confirmations.all { it.confirmedAt != null }

                if (allConfirmed) {
                    stopPolling()
                    _state.value = UiState.Confirmed(status.order?.orderNumber ?: "")
                } else {
                    val remaining = calculateRemainingSeconds(confirmations)
                    _state.value = UiState.Content(
                        orderId = orderId,
                        orderNumber = status.order?.orderNumber ?: "",
                        confirmations = confirmations,
                        isConfirmed = false,
                        remainingSeconds = remaining,
                        pickupDescription = status.pickupDescription,
                        pickupLat = status.pickupLat,
                        pickupLng = status.pickupLng,
                    )
                    // Each successful unconfirmed fetch cancels and restarts both jobs, so calling
                    // load repeatedly does not stack pollers or countdowns.
                    startPolling(orderId)
                    startCountdown(orderId)
                }
            }
            .onFailure { err ->
                _state.value = UiState.Error(err.message ?: "Erreur inconnue")
            }
    }

    /**
     * Uses only the first confirmation's expiresAt. An expiry 90 seconds ahead gives 90, a past
     * expiry is clamped to 0, and a missing or unparseable value also gives 0, which makes the
     * countdown exit on its first tick.
     */
    private fun calculateRemainingSeconds(confirmations: List<PickupConfirmationDto>): Long {
        return try {
            val expiresAt = confirmations.firstOrNull()?.expiresAt ?: return 0
            val expiry = ZonedDateTime.parse(expiresAt, DateTimeFormatter.ISO_DATE_TIME)
            val now = ZonedDateTime.now()
            maxOf(0L, Duration.between(now, expiry).seconds)
        } catch (_: Exception) { 0L }
    }

    private fun startPolling(orderId: String) {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // The first wait keeps the poll from repeating the fetch that was just made.
            delay(10_000) // Poll every 10 seconds
            while (true) {
                api.getPickupStatus(orderId, forceRefresh = true)
                    .onSuccess { status ->
                        val confirmations = status.pickupConfirmations
                        // The poll never rewrites Content, so the shown confirmations keep their
                        // values from the last fetchStatus call. Failed requests are ignored and
                        // the loop simply waits again.
                        if (confirmations.isNotEmpty() && confirmations.all { it.confirmedAt != null }) {
                            // This cancels the very job running the loop, but cancellation is
                            // cooperative, so the Confirmed state below is still set before the
                            // next delay ends the loop.
                            stopPolling()
                            _state.value = UiState.Confirmed(status.order?.orderNumber ?: "")
                        }
                    }
                delay(10_000)
            }
        }
    }

    private fun startCountdown(orderId: String) {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            delay(1000)
            while (true) {
                val current = _state.value
                // State is re-read on every tick, so the loop stops once Confirmed or Error
                // replaces Content. For example, starting at 3 it shows 2, 1, 0 over three seconds
                // and then exits.
                if (current is UiState.Content && current.remainingSeconds > 0) {
                    _state.value = current.copy(remainingSeconds = current.remainingSeconds - 1)
                    delay(1000)
                } else {
                    break
                }
            }
        }
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        countdownJob?.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }
}
