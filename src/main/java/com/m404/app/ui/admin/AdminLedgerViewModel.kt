/*
 * Drives an admin screen that lists ledger transactions page by page, with per-currency
 * reconciliation figures, a search term and currency, type and status filters. Every full reload
 * goes through fetchTransactions for page 1, which records the requested filters, rebuilds the
 * filter chip choices and replaces the state with Content or Error. loadMore appends later pages
 * to the current Content only if no other request has replaced it in the meantime. The other
 * filters come from the current Content when one filter changes, but from requestedFilters for a
 * debounced search. Search text typed for applyFilters is held in typedSearch and sent only when
 * applyFilters runs.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.shared.api.AdminLedgerApi
import com.m404.shared.model.AdminLedgerTransactionDto
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.ReconciliationDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminLedgerViewModel : ViewModel() {

    /**
     * One API instance per view model, built from the app's shared HTTP client.
     */
    private val api = AdminLedgerApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        // Content keeps the search and filters that produced it, so refresh, loadMore and filter
        // changes can repeat the same query.
        data class Content(
            val reconciliation: Map<String, ReconciliationDto> = emptyMap(),
            val transactions: List<AdminLedgerTransactionDto>,
            val pagination: PaginationDto,
            val typeCounts: Map<String, Int> = emptyMap(),
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val search: String = "",
            val currencyFilter: String? = null,
            val typeFilter: String? = null,
            val statusFilter: String? = null
        ) : UiState() {
            /**
             * Reads the same flag as isLoadingMore.
             */
            val isLoadMore: Boolean get() = isLoadingMore
        }
        data object Empty : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Starts as Loading until a load, filter change or search replaces it; observers get the
     * read-only state below.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Called with no arguments, this clears the search and all filters, as refresh does when there
     * is no Content.
     */
    fun load(
        search: String = "",
        currency: String? = null,
        type: String? = null,
        status: String? = null
    ) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchTransactions(1, search, currency, type, status)
        }
    }

    /**
     * Inside Content the list stays visible while the refreshing flag is set. The new Content
     * resets that flag through its default, and a failure replaces everything with Error.
     */
    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            viewModelScope.launch {
                _state.value = current.copy(isRefreshing = true)
                fetchTransactions(1, current.search, current.currencyFilter, current.typeFilter, current.statusFilter)
            }
        } else {
            load()
        }
    }

    /**
     * The pending debounced search; cancelling it on each call means only the last query within
     * 300 ms is sent.
     */
    private var searchJob: Job? = null

    /** The currency, type and status of the latest request. */
    private var requestedFilters = Triple<String?, String?, String?>(null, null, null)

    /**
     * Example: "ab" at 0 ms and "abc" at 200 ms cancels the first job, so only "abc" is requested,
     * at about 500 ms.
     */
    fun searchDebounced(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Wait for typing to settle before querying
            delay(300)
            // Filters are read after the delay, so a filter changed during the wait is kept; they are
            // the latest request's, also while it is still loading.
            val (currency, type, status) = requestedFilters
            _state.value = UiState.Loading
            fetchTransactions(1, query, currency, type, status)
        }
    }

    /**
     * The other values are read from the current Content before launching; in Loading or Error
     * they fall back to an empty search and no filters.
     */
    fun onCurrencyFilterChanged(currency: String?) {
        val search = (_state.value as? UiState.Content)?.search ?: ""
        val type = (_state.value as? UiState.Content)?.typeFilter
        val status = (_state.value as? UiState.Content)?.statusFilter
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchTransactions(1, search, currency, type, status)
        }
    }

    /**
     * Same pattern as onCurrencyFilterChanged, replacing only the type.
     */
    fun onTypeFilterChanged(type: String?) {
        val search = (_state.value as? UiState.Content)?.search ?: ""
        val currency = (_state.value as? UiState.Content)?.currencyFilter
        val status = (_state.value as? UiState.Content)?.statusFilter
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchTransactions(1, search, currency, type, status)
        }
    }

    /**
     * Same pattern, replacing only the status.
     */
    fun onStatusFilterChanged(status: String?) {
        val search = (_state.value as? UiState.Content)?.search ?: ""
        val currency = (_state.value as? UiState.Content)?.currencyFilter
        val type = (_state.value as? UiState.Content)?.typeFilter
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchTransactions(1, search, currency, type, status)
        }
    }

    /** The term typed in the search field (null: none); applyFilters sends it. */
    private var typedSearch: String? = null

    /**
     * Only stores the term; nothing is requested until applyFilters.
     */
    fun onSearchChanged(query: String?) {
        typedSearch = query
    }

    /** Reloads page 1 with the typed term and the chosen currency, type and status. */
    fun applyFilters() {
        // When the state is not Content, current is null and all three filters are sent as null.
        val current = _state.value as? UiState.Content
        load(typedSearch ?: "", current?.currencyFilter, current?.typeFilter, current?.statusFilter)
    }

    /** The filter chips' choices, code to label: the currencies and entry types the server lists, and the entry states. */
    var currencies: List<Pair<String, String>> = emptyList()
        private set
    var types: List<Pair<String, String>> = emptyList()
        private set
    /**
     * Fixed status codes, with labels resolved once from app resources when the view model is
     * built.
     */
    val statuses: List<Pair<String, String>> = listOf(
        "pending" to R.string.admin_ledger_status_pending,
        "confirmed" to R.string.admin_ledger_status_confirmed,
        "failed" to R.string.admin_ledger_status_failed,
    ).map { (code, label) -> code to MarketplaceApp.instance.getString(label) }

    /**
     * Returns early when there is no Content, a page is already loading or the last page is shown.
     * With currentPage 3 and lastPage 3, no request is made.
     */
    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        if (current.isLoadingMore) return
        if (current.pagination.currentPage >= current.pagination.lastPage) return
        viewModelScope.launch {
            // This exact object is kept so that the result can be checked by identity (===). An
            // equal but different Content set by another request will not match, so the page is
            // not applied over it.
            val loading = current.copy(isLoadingMore = true)
            _state.value = loading
            val nextPage = current.pagination.currentPage + 1
            api.getTransactions(
                page = nextPage,
                currency = current.currencyFilter,
                type = current.typeFilter,
                status = current.statusFilter,
                search = current.search.ifBlank { null }
            ).fold(
                onSuccess = { resp ->
                    // A search, filter or refresh started meanwhile has replaced the state: its result stays.
                    if (_state.value === loading) _state.value = current.copy(
                        isLoadingMore = false,
                        transactions = current.transactions + resp.transactions,
                        pagination = resp.pagination,
                        typeCounts = resp.typeCounts
                    )
                },
                onFailure = {
                    if (_state.value === loading) _state.value = current.copy(isLoadingMore = false)
                }
            )
        }
    }

    /**
     * Writes the state only when the call ends. It does not set Loading itself; callers do that,
     * or set a refreshing Content first.
     */
    private suspend fun fetchTransactions(
        page: Int,
        search: String,
        currency: String?,
        type: String?,
        status: String?
    ) {
        // Recorded before the network call, so a debounced search that fires while this request is
        // still in flight reuses these filters.
        requestedFilters = Triple(currency, type, status)
        api.getTransactions(
            page = page,
            currency = currency,
            type = type,
            status = status,
            search = search.ifBlank { null }
        ).fold(
            onSuccess = { resp ->
                currencies = resp.currencies.map { it to it }
                types = resp.types.map { it to (typeLabel(it)?.let { id -> MarketplaceApp.instance.getString(id) } ?: it) }
                _state.value = UiState.Content(
                    reconciliation = resp.reconciliation,
                    transactions = resp.transactions,
                    pagination = resp.pagination,
                    typeCounts = resp.typeCounts,
                    search = search,
                    currencyFilter = currency,
                    typeFilter = type,
                    statusFilter = status
                )
            },
            onFailure = {
                _state.value = UiState.Error(it.message ?: "Erreur inconnue")
            }
        )
    }

    /**
     * formatCents divides by 1e8 and prints eight decimals, so 150000000 gives "1.50000000". The
     * decimal separator follows the default locale.
     */
    companion object {
        /** An amount in the smallest unit the app shows (1e-8 of a coin), as the app writes amounts: 8 decimals. */
        fun formatCents(units: Long): String = "%.8f".format(units / 1e8)

        /**
         * Maps the eight known entry types to string resources and returns null for any other
         * code; fetchTransactions then shows that raw code as its own label.
         */
        fun typeLabel(type: String): Int? = when (type) {
            "deposit" -> R.string.admin_ledger_type_deposit
            "withdrawal" -> R.string.admin_ledger_type_withdrawal
            "commission" -> R.string.admin_ledger_type_commission
            "escrow_lock" -> R.string.admin_ledger_type_escrow_lock
            "escrow_release" -> R.string.admin_ledger_type_escrow_release
            "order_payment" -> R.string.admin_ledger_type_order_payment
            "order_refund" -> R.string.admin_ledger_type_order_refund
            "adjustment" -> R.string.admin_ledger_type_adjustment
            else -> null
        }
    }
}

/** A currency's reconciliation point: what came in (confirmed deposits), in 1e-8 of the coin. */
val ReconciliationDto.generated: Long get() = Math.round(totalDeposits * 1e8)

/** Where it went: withdrawn, or still held (the accounted total); equal to [generated] when the ledger balances. */
val ReconciliationDto.withdrawn: Long get() = Math.round((totalWithdrawals + accountedTotal) * 1e8)
