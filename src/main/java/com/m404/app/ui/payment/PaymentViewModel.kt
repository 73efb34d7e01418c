/*
 * Drives a payment screen for one order by fetching payment info through CheckoutApi and exposing
 * it as a StateFlow of UiState. load or refresh fetch the info, and when the order is not expired
 * a deposit address, a status poll and a countdown are kept running. If the order has an address,
 * polling and the timer start at once; if it has none, generateAddress requests one and starts
 * them when it arrives. Polling every 15 seconds switches to Paid once the order status leaves
 * "pending_payment", while the timer decrements remainingSeconds each second and cancels both jobs
 * at zero.
 */
package com.m404.app.ui.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.CheckoutApi
import com.m404.shared.model.OrderDto
import com.m404.shared.model.TransactionInfoDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PaymentViewModel : ViewModel() {

    /**
     * Built from MarketplaceApp.instance, so that instance must already be initialized when this
     * ViewModel is created.
     */
    private val api = CheckoutApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager,
    )

    /**
     * Content is the only state that generateAddress, polling, the timer and clearToastMessage
     * modify; their update lambdas return any other state unchanged.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val order: OrderDto,
            val remainingSeconds: Int,
            val isExpired: Boolean,
            val transaction: TransactionInfoDto? = null,
            val paymentAddress: String? = null,
            val isGeneratingAddress: Boolean = false,
            val toastMessage: String? = null,
        ) : UiState()
        data class Paid(val orderId: String) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Each start function cancels its previous job before launching, so at most one polling loop
     * and one timer loop are held here.
     */
    private var pollingJob: Job? = null
    private var timerJob: Job? = null
    /**
     * The order targeted by the last load; refresh and generateAddress read it instead of taking
     * an id.
     */
    private var currentOrderId: String? = null

    fun load(orderId: String) {
        // A repeated load for the same order while Content is shown does nothing, so the countdown
        // is not reset by a refetch; a new id, or the same id in Loading or Error, fetches again.
        if (orderId == currentOrderId && _state.value is UiState.Content) return
        currentOrderId = orderId
        viewModelScope.launch {
            // Only load shows Loading; refresh keeps the current screen until the response
            // replaces it.
            _state.value = UiState.Loading
            fetchPaymentInfo(orderId)
        }
    }

    fun refresh() {
        val id = currentOrderId ?: return
        viewModelScope.launch { fetchPaymentInfo(id) }
    }

    private suspend fun fetchPaymentInfo(orderId: String) {
        api.getPaymentInfo(orderId)
            .onSuccess { response ->
                _state.value = UiState.Content(
                    order = response.order,
                    remainingSeconds = response.remainingSeconds.toInt(),
                    isExpired = response.isExpired,
                    paymentAddress = response.order.paymentAddress,
                )
                // Not expired with an address starts polling and the timer, and not expired
                // without one requests an address from the Content just set. If the order is
                // expired, the content is only displayed.
                if (!response.isExpired && response.order.paymentAddress != null) {
                    startPolling(orderId)
                    startTimer()
                } else if (!response.isExpired && response.order.paymentAddress == null) {
                    generateAddress()
                }
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur lors du chargement")
            }
    }

    fun generateAddress() {
        viewModelScope.launch {
            // Needs Content as the base to copy, so a call made while Loading, Error or Paid does
            // nothing.
            val current = _state.value as? UiState.Content ?: return@launch
            val orderId = currentOrderId ?: return@launch
            // Clears any earlier toast so a failed attempt followed by a retry shows only the new
            // message.
            _state.value = current.copy(isGeneratingAddress = true, toastMessage = null)
            api.generateAddress(orderId)
                .onSuccess { response ->
                    if (response.retry) {
                        // Server asked to retry - try again after a short delay
                        delay(2000)
                        // This call launches a fresh coroutine, so attempts repeat every 2 seconds
                        // while the server keeps answering retry, and isGeneratingAddress stays
                        // true meanwhile.
                        generateAddress()
                    } else if (response.address != null) {
                        _state.update {
                            (it as? UiState.Content)?.copy(
                                paymentAddress = response.address,
                                isGeneratingAddress = false,
                            ) ?: it
                        }
                        // Re-reads the state after the address is stored, so the jobs start only
                        // if the countdown has not expired in between.
                        if ((_state.value as? UiState.Content)?.isExpired == false) {
                            startPolling(orderId)
                            startTimer()
                        }
                    } else {
                        // Neither retry nor address means the request failed: the server's error
                        // text, or the default message, becomes the toast.
                        _state.update {
                            (it as? UiState.Content)?.copy(
                                isGeneratingAddress = false,
                                toastMessage = response.error ?: "Erreur lors de la generation de l'adresse",
                            ) ?: it
                        }
                    }
                }
                .onFailure { e ->
                    _state.update {
                        (it as? UiState.Content)?.copy(
                            isGeneratingAddress = false,
                            toastMessage = e.message ?: "Erreur lors de la generation de l'adresse",
                        ) ?: it
                    }
                }
        }
    }

    fun clearToastMessage() {
        _state.update {
            (it as? UiState.Content)?.copy(toastMessage = null) ?: it
        }
    }

    /**
     * Maps the transaction status to a step: null or "waiting" gives 1, "pending", "detected" or
     * "confirming" gives 2, and "confirmed" gives 3. Any other string falls back to 1.
     */
    fun getPaymentStep(content: UiState.Content): Int {
        val tx = content.transaction
        return when {
            tx == null || tx.status == "waiting" -> 1
            tx.status == "pending" || tx.status == "detected" || tx.status == "confirming" -> 2
            tx.status == "confirmed" -> 3
            else -> 1
        }
    }

    /**
     * For example, 2 of 6 confirmations gives about 0.33 and 8 of 6 is clamped to 1. A required
     * count of zero or less returns 0 instead of dividing by it.
     */
    fun getConfirmationProgress(content: UiState.Content): Float {
        val tx = content.transaction ?: return 0f
        if (tx.confirmationsRequired <= 0) return 0f
        return (tx.confirmations.toFloat() / tx.confirmationsRequired.toFloat()).coerceIn(0f, 1f)
    }

    private fun startPolling(orderId: String) {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // Wait before each poll
                delay(15_000)
                // The loop ends once the state is no longer Content or is expired, such as after
                // Paid or timer expiry.
                val content = _state.value as? UiState.Content ?: break
                if (content.isExpired) break
                // Failed polls are ignored; the next iteration retries
                api.getPaymentStatus(orderId).onSuccess { status ->
                    if (status.orderStatus != "pending_payment") {
                        _state.value = UiState.Paid(orderId)
                        // Cancelling its own job makes the next delay throw, which stops the loop.
                        pollingJob?.cancel()
                        timerJob?.cancel()
                    } else {
                        _state.update {
                            (it as? UiState.Content)?.copy(
                                transaction = status.transaction,
                            ) ?: it
                        }
                    }
                }
            }
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive) {
                delay(1000)
                _state.update { current ->
                    if (current is UiState.Content) {
                        // For example, 3 becomes 2, and 1 becomes 0, which marks the order expired
                        // and cancels both jobs. coerceAtLeast keeps the value from going below 0.
                        val newRemaining = (current.remainingSeconds - 1).coerceAtLeast(0)
                        if (newRemaining <= 0) {
                            pollingJob?.cancel()
                            timerJob?.cancel()
                        }
                        current.copy(
                            remainingSeconds = newRemaining,
                            isExpired = newRemaining <= 0,
                        )
                    } else {
                        current
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops both loops when the ViewModel is cleared.
        pollingJob?.cancel()
        timerJob?.cancel()
    }
}
