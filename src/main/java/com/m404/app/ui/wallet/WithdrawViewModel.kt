/*
 * Drives a cryptocurrency withdrawal form through a single StateFlow. load fetches withdrawal info
 * into a Content state, and each field handler copies the edit into that state while clearing
 * earlier submit messages. Amount edits start a debounced fee estimate, and submit validates
 * locally before posting the request. Field handlers and submit do nothing unless the state is
 * Content. The uppercased currency stored by load is reused by the estimate, validation and submit
 * paths, so load must run first.
 */
package com.m404.app.ui.wallet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.WalletApi
import com.m404.shared.model.WithdrawInfoResponse
import com.m404.shared.model.WithdrawRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class WithdrawViewModel : ViewModel() {

    private val api = WalletApi(
        MarketplaceApp.getInstance().httpClient,
        MarketplaceApp.getInstance().apiCacheManager)

    /**
     * Loading shows while info is fetched, Error carries the failure message, and Content keeps
     * the form inputs as raw strings next to the estimate and submit status.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val info: WithdrawInfoResponse,
            val amount: String = "",
            val address: String = "",
            val totpCode: String = "",
            val estimatedFee: Double? = null,
            val estimatedNet: Double? = null,
            val isEstimating: Boolean = false,
            val isSubmitting: Boolean = false,
            val submitError: String? = null,
            val submitSuccess: String? = null,
            val submittedWithdrawalId: String? = null,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Stored uppercased because isValidAddress matches exact uppercase codes.
     */
    private var currentCurrency = ""
    /**
     * Holds the pending estimate so that a newer amount edit can cancel it.
     */
    private var estimateJob: Job? = null

    fun load(currency: String) {
        currentCurrency = currency.uppercase()
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Receives the currency as passed in, not the uppercased copy.
            api.getWithdrawInfo(currency, forceRefresh = true)
                .onSuccess { _state.value = UiState.Content(it) }
                .onFailure { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
        }
    }

    fun onAmountChanged(value: String) {
        val s = _state.value as? UiState.Content ?: return
        // Stale success or error messages disappear as soon as the user edits any field.
        _state.value = s.copy(amount = value, submitError = null, submitSuccess = null)
        debounceFeeEstimate(value)
    }

    fun onAddressChanged(value: String) {
        val s = _state.value as? UiState.Content ?: return
        _state.value = s.copy(address = value, submitError = null, submitSuccess = null)
    }

    fun onTotpCodeChanged(value: String) {
        // Input over 6 characters is ignored and the previous value kept; only the length is
        // limited here, not the digits.
        if (value.length > 6) return
        val s = _state.value as? UiState.Content ?: return
        _state.value = s.copy(totpCode = value, submitError = null, submitSuccess = null)
    }

    fun onMaxAmount() {
        val s = _state.value as? UiState.Content ?: return
        onAmountChanged(WalletFormatter.formatCrypto(s.info.balance).replace(",", "."))
    }

    // A scanned payment URI ("scheme:address?params") is reduced to its address part.
    fun onQrScanned(result: String) {
        // For example, "bitcoin:1Abc?amount=0.1" becomes "1Abc", while input without a colon is
        // kept whole.
        onAddressChanged(if (result.contains(":")) result.substringAfter(":").substringBefore("?") else result)
    }

    fun submit() {
        val s = _state.value as? UiState.Content ?: return
        // Accepts a comma decimal separator, so "0,5" parses to 0.5.
        val amountVal = s.amount.replace(",", ".").toDoubleOrNull()

        // Checks run in order and only the first failure is reported; an amount equal to the
        // balance passes.
        when {
            amountVal == null || amountVal <= 0 ->
                { _state.value = s.copy(submitError = "Montant invalide."); return }
            amountVal > s.info.balance ->
                { _state.value = s.copy(submitError = "Solde insuffisant."); return }
            s.address.isBlank() ->
                { _state.value = s.copy(submitError = "Adresse requise."); return }
            !isValidAddress(s.address, currentCurrency) ->
                { _state.value = s.copy(submitError = "Adresse invalide."); return }
            s.totpCode.length != 6 ->
                { _state.value = s.copy(submitError = "Code 2FA requis (6 chiffres)."); return }
        }

        viewModelScope.launch {
            _state.value = s.copy(isSubmitting = true, submitError = null)
            api.submitWithdrawal(currentCurrency,
                WithdrawRequest(amountVal, s.address, s.totpCode))
                .onSuccess { resp ->
                    val cur = _state.value as? UiState.Content
                    if (cur != null) _state.value = cur.copy(
                        isSubmitting = false,
                        submitSuccess = resp.message,
                        submittedWithdrawalId = resp.withdrawalRequest?.id
                    )
                }
                .onFailure { e ->
                    val cur = _state.value as? UiState.Content
                    if (cur != null) _state.value = cur.copy(
                        isSubmitting = false,
                        submitError = e.message ?: "Erreur lors du retrait."
                    )
                }
        }
    }

    // Waits 500 ms after the last amount change before requesting a fee estimate.
    private fun debounceFeeEstimate(amountStr: String) {
        // Cancelling first means only the latest amount's estimate can land; a cancel during the
        // 500 ms delay sends no request.
        estimateJob?.cancel()
        val amount = amountStr.replace(",", ".").toDoubleOrNull()
        // An empty, unparsable or non-positive amount clears the estimate and resets isEstimating,
        // which a cancelled job may have left set.
        if (amount == null || amount <= 0) {
            val s = _state.value as? UiState.Content ?: return
            _state.value = s.copy(estimatedFee = null, estimatedNet = null, isEstimating = false)
            return
        }
        estimateJob = viewModelScope.launch {
            val s = _state.value as? UiState.Content ?: return@launch
            // The flag is set before the delay, so the estimating indicator covers the debounce
            // wait too.
            _state.value = s.copy(isEstimating = true)
            delay(500)
            api.estimateFee(currentCurrency, amount)
                .onSuccess { resp ->
                    val cur = _state.value as? UiState.Content
                    if (cur != null) _state.value = cur.copy(
                        isEstimating = false,
                        estimatedFee = resp.fee,
                        estimatedNet = resp.netAmount
                    )
                }
                .onFailure {
                    val cur = _state.value as? UiState.Content
                    // On failure the previous fee and net values stay shown; only the flag is
                    // cleared.
                    if (cur != null) _state.value = cur.copy(isEstimating = false)
                }
        }
    }

    /**
     * BTC needs a 1 or 3 followed by 25 to 34 characters, or a bc1 prefix. XMR needs a 4 or 8,
     * then a digit, A or B, then at least 93 more characters. Any other currency only needs more
     * than 10 characters.
     */
    private fun isValidAddress(address: String, currency: String): Boolean = when (currency) {
        "BTC"  -> address.matches(Regex("^[13][a-km-zA-HJ-NP-Z1-9]{25,34}$")) ||
                  address.matches(Regex("^bc1[a-zA-HJ-NP-Z0-9]{25,90}$"))
        "LTC"  -> address.matches(Regex("^[LM3][a-km-zA-HJ-NP-Z1-9]{26,33}$")) ||
                  address.matches(Regex("^ltc1[a-zA-HJ-NP-Z0-9]{25,90}$"))
        "XMR"  -> address.matches(Regex("^[48][0-9AB][1-9A-HJ-NP-Za-km-z]{93,}$"))
        else   -> address.length > 10
    }
}
