/*
 * Holds the wallet detail screen state as a StateFlow fed by WalletApi.getDetail. load and refresh
 * both go through fetchDetail, which replaces the whole state with page 1 as Content or with
 * Error. loadNextPage instead appends the next page of transactions to the current Content.
 * currentCurrency is set only by load and is reused by refresh and loadNextPage, so load must run
 * first.
 */
package com.m404.app.ui.wallet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.WalletApi
import com.m404.shared.model.TransactionDto
import com.m404.shared.model.WalletDto
import com.m404.shared.model.WithdrawalRequestDto

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel de l'ecran detail wallet.
 * Gere : chargement detail + transactions, pagination.
 */
class WalletDetailViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        /**
         * currentPage and lastPage come from the server's transaction page. isLoadingMore and
         * isRefreshing mark a request in flight while the screen stays on Content.
         */
        data class Content(
            val currency: String,
            val wallet: WalletDto,
            val rate: Double,
            val balanceEur: Double,
            val canWithdraw: Boolean,
            val transactions: List<TransactionDto>,
            val withdrawalRequests: List<WithdrawalRequestDto>,
            val currentPage: Int,
            val lastPage: Int,
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val api = WalletApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Stays empty until load runs, and refresh or loadNextPage send it as is.
     */
    private var currentCurrency = ""

    fun load(currency: String) {
        // Uppercasing gives every later request the same form, for example "btc" becomes "BTC".
        currentCurrency = currency.uppercase()
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchDetail(currentCurrency, page = 1)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                // Keeps the old data visible during the refresh. On success fetchDetail builds a
                // new Content with the flag back to false. On failure the screen becomes Error.
                _state.value = current.copy(isRefreshing = true)
            }
            fetchDetail(currentCurrency, page = 1, forceRefresh = true)
        }
    }

    fun loadNextPage() {
        val current = _state.value as? UiState.Content ?: return
        // Blocks duplicate page requests and paging past the end. For example, with currentPage 3
        // and lastPage 3 the method returns without a request.
        if (current.isLoadingMore || current.currentPage >= current.lastPage) return

        viewModelScope.launch {
            // Every later write starts from this captured snapshot, so a state change made while
            // the request runs is overwritten.
            _state.value = current.copy(isLoadingMore = true)
            val nextPage = current.currentPage + 1
            api.getDetail(currentCurrency, nextPage)
                .onSuccess { response ->
                    _state.value = current.copy(
                        transactions = current.transactions + response.transactions.data,
                        currentPage = response.transactions.currentPage,
                        lastPage = response.transactions.lastPage,
                        isLoadingMore = false
                    )
                }
                .onFailure {
                    // A failed page keeps the transactions already loaded and only clears the
                    // flag, unlike fetchDetail, which switches to Error.
                    _state.value = current.copy(isLoadingMore = false)
                }
        }
    }

    /**
     * Builds a fresh Content that drops any appended pages and leaves both loading flags at false.
     * The currency comes from the response, not from the argument.
     */
    private suspend fun fetchDetail(currency: String, page: Int, forceRefresh: Boolean = false) {
        api.getDetail(currency, page, forceRefresh)
            .onSuccess { response ->
                _state.value = UiState.Content(
                    currency = response.wallet.currency,
                    wallet = response.wallet,
                    rate = response.rate,
                    balanceEur = response.balanceEur,
                    canWithdraw = response.canWithdraw,
                    transactions = response.transactions.data,
                    withdrawalRequests = response.withdrawalRequests,
                    currentPage = response.transactions.currentPage,
                    lastPage = response.transactions.lastPage
                )
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }
}
