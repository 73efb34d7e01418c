/*
 * Backs a vendor accounting screen with three separately loaded sections: an accounting summary, a
 * paged escrow list and a paged ledger. The summary filters live in private fields, and `load`
 * writes those fields before launching `fetchData`, which reads them back and copies them into the
 * resulting `Content`. The ledger fetch reads the same period, currency and date fields, but
 * changing a filter reloads only the summary. Escrows and the ledger load on the first visit to
 * tab 1 or 2, and their load-more calls append the next page only if the state has not been
 * replaced meanwhile. `exportCsv` downloads a CSV, writes it to the cache directory and offers it
 * through a share chooser.
 */
package com.m404.app.ui.vendor

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorAccountingApi
import com.m404.shared.api.VendorEscrowApi
import com.m404.shared.model.LedgerEntryDto
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.VendorAccountingResponse
import com.m404.shared.model.VendorEscrowDto
import com.m404.shared.network.HttpResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VendorAccountingViewModel : ViewModel() {

    /**
     * `Content` records the filters that produced `data`, so the screen shows the filters of the
     * last successful fetch, not of a fetch still running.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val data: VendorAccountingResponse,
            val selectedPeriod: String = "30d",
            val selectedCurrency: String = "all",
            val selectedGroupBy: String = "daily",
            val selectedPaymentMethod: String = "all",
            val selectedOrderType: String = "all",
            val compareEnabled: Boolean = false,
            val isRefreshing: Boolean = false,
            val dateFrom: String? = null,
            val dateTo: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Both API clients take the app-wide HTTP client and cache manager from
     * `MarketplaceApp.instance` once, when the view model is constructed.
     */
    private val accountingApi = VendorAccountingApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )
    private val escrowApi = VendorEscrowApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    /**
     * Stays `Loading` until a caller invokes `load`, because nothing in this class starts a fetch
     * on its own.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private val _escrowState = MutableStateFlow<EscrowUiState>(EscrowUiState.Loading)
    val escrowState: StateFlow<EscrowUiState> = _escrowState

    private val _ledgerState = MutableStateFlow<LedgerUiState>(LedgerUiState.Loading)
    val ledgerState: StateFlow<LedgerUiState> = _ledgerState

    /**
     * Only indices 1 and 2 have side effects in `selectTab`: they trigger the first escrow and
     * ledger loads.
     */
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab

    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting

    /**
     * These fields hold the current summary filters and are read by `fetchData`, `fetchLedger`,
     * `fetchMoreLedger` and `exportCsv`. Their defaults match the defaults of `Content`.
     */
    private var currentPeriod = "30d"
    private var currentCurrency = "all"
    private var currentGroupBy = "daily"
    private var currentPaymentMethod = "all"
    private var currentOrderType = "all"
    private var currentCompare = false
    private var currentDateFrom: String? = null
    private var currentDateTo: String? = null
    /**
     * These flags are set as soon as a load starts, so a failed load is not retried by returning
     * to the tab. Only an explicit load or refresh fetches again.
     */
    private var escrowsLoaded = false
    private var ledgerLoaded = false
    /**
     * Tracks only the summary fetch. Escrow and ledger coroutines are launched without being kept
     * or cancelled.
     */
    private var loadJob: Job? = null

    /**
     * Each parameter defaults to the stored value, so a caller overrides just one filter. For
     * example, `selectPeriod("7d")` keeps the current currency, group-by, compare flag and dates.
     */
    fun load(
        period: String = currentPeriod,
        currency: String = currentCurrency,
        groupBy: String = currentGroupBy,
        paymentMethod: String = currentPaymentMethod,
        orderType: String = currentOrderType,
        compare: Boolean = currentCompare,
        dateFrom: String? = currentDateFrom,
        dateTo: String? = currentDateTo
    ) {
        currentPeriod = period
        currentCurrency = currency
        currentGroupBy = groupBy
        currentPaymentMethod = paymentMethod
        currentOrderType = orderType
        currentCompare = compare
        currentDateFrom = dateFrom
        currentDateTo = dateTo
        // Cancels the earlier summary fetch so its result is not written over the state for the
        // newer filters.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Unlike `refresh`, this swaps any shown content for `Loading`.
            _state.value = UiState.Loading
            fetchData()
        }
    }

    /**
     * Keeps the shown content and marks it refreshing. The flag clears because `fetchData` builds
     * a new `Content` whose `isRefreshing` defaults to false, or replaces it with `Error`. From
     * `Loading` or `Error` there is no visible indicator until the result arrives.
     */
    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            _state.value = current.copy(isRefreshing = true)
        }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            fetchData(forceRefresh = true)
        }
    }

    fun selectPeriod(period: String) = load(period = period)
    fun selectCurrency(currency: String) = load(currency = currency)
    fun selectPaymentMethod(method: String) = load(paymentMethod = method)
    fun selectOrderType(type: String) = load(orderType = type)
    fun selectGroupBy(groupBy: String) = load(groupBy = groupBy)
    /**
     * The other selectors do not clear the dates. After a custom range, `selectPeriod("7d")` still
     * sends the old `dateFrom` and `dateTo`.
     */
    fun selectCustomDates(dateFrom: String, dateTo: String) = load(period = "custom", dateFrom = dateFrom, dateTo = dateTo)
    fun toggleCompare() = load(compare = !currentCompare)
    /**
     * Each section is fetched lazily, at most once through this path. Later visits rely on refresh
     * or filter calls.
     */
    fun selectTab(index: Int) {
        _selectedTab.value = index
        if (index == 1 && !escrowsLoaded) {
            loadEscrows()
        }
        if (index == 2 && !ledgerLoaded) {
            loadLedger()
        }
    }

    /**
     * With no argument, the escrow status already in use is reused. Passing null sends no status
     * filter.
     */
    fun loadEscrows(status: String? = currentEscrowStatus) {
        currentEscrowStatus = status
        escrowsLoaded = true
        viewModelScope.launch {
            _escrowState.value = EscrowUiState.Loading
            fetchEscrows(status, 1)
        }
    }

    fun refreshEscrows() {
        val current = _escrowState.value
        if (current is EscrowUiState.Content) {
            _escrowState.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            fetchEscrows(currentEscrowStatus, 1, forceRefresh = true)
        }
    }

    /**
     * Fetches the next page only from `Content`, while no page is loading, and before the last
     * page. At page 2 of 3 it requests page 3, and at 3 of 3 it returns.
     */
    fun loadMoreEscrows() {
        viewModelScope.launch {
            val current = _escrowState.value as? EscrowUiState.Content ?: return@launch
            if (current.isLoadingMore) return@launch
            if (current.pagination.currentPage >= current.pagination.lastPage) return@launch
            // This copy, with `isLoadingMore` true, is the snapshot that `fetchMoreEscrows`
            // compares against.
            _escrowState.value = current.copy(isLoadingMore = true)
            fetchMoreEscrows(currentEscrowStatus, current.pagination.currentPage + 1)
        }
    }

    fun filterEscrowsByStatus(status: String?) = loadEscrows(status)

    /**
     * Shared by load, refresh and load-more, so appended pages use the same status filter as the
     * first page.
     */
    private var currentEscrowStatus: String? = null

    /**
     * Uses the summary filters current at launch. Later filter changes through `load` leave the
     * ledger as it is until it is loaded or refreshed again.
     */
    fun loadLedger() {
        ledgerLoaded = true
        viewModelScope.launch {
            _ledgerState.value = LedgerUiState.Loading
            fetchLedger(1)
        }
    }

    fun refreshLedger() {
        val current = _ledgerState.value
        if (current is LedgerUiState.Content) {
            _ledgerState.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            fetchLedger(1, forceRefresh = true)
        }
    }

    /**
     * Same guards as `loadMoreEscrows`, but reading the page fields stored directly on `Content`.
     */
    fun loadMoreLedger() {
        viewModelScope.launch {
            val current = _ledgerState.value as? LedgerUiState.Content ?: return@launch
            if (current.isLoadingMore) return@launch
            if (current.currentPage >= current.lastPage) return@launch
            _ledgerState.value = current.copy(isLoadingMore = true)
            fetchMoreLedger(current.currentPage + 1)
        }
    }

    /**
     * Only the period and currency go into the export URL. Group-by, payment method, order type,
     * compare and custom dates do not.
     */
    fun exportCsv(context: Context) {
        viewModelScope.launch {
            _isExporting.value = true
            try {
                val url = accountingApi.getExportUrl(currentPeriod, currentCurrency)
                // The GET runs on the IO dispatcher, and the result comes back to the caller's
                // coroutine.
                val response = withContext(Dispatchers.IO) {
                    val client = MarketplaceApp.instance.httpClient
                    client.get(url)
                }
                // Any non-success result ends the export without a message. `finally` still resets
                // `isExporting`.
                if (response is HttpResult.Success) {
                    // A fixed file name, so each export overwrites the previous one in the cache
                    // directory.
                    val file = File(context.cacheDir, "accounting_export.csv")
                    file.writeText(response.body)
                    // The authority is the package name plus `.fileprovider`, which must match a
                    // provider the app declares. The read-permission flag lets the chosen app open
                    // the URI.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/csv"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(intent, null))
                }
            } finally {
                _isExporting.value = false
            }
        }
    }

    /**
     * Reads the filter fields when the request is made and copies the same values into `Content`,
     * so the content and its displayed filters agree.
     */
    private suspend fun fetchData(forceRefresh: Boolean = false) {
        accountingApi.getAccounting(
            period = currentPeriod,
            currency = currentCurrency,
            groupBy = currentGroupBy,
            dateFrom = currentDateFrom,
            dateTo = currentDateTo,
            paymentMethod = currentPaymentMethod,
            orderType = currentOrderType,
            compare = currentCompare,
            forceRefresh = forceRefresh
        ).fold(
            onSuccess = { data ->
                _state.value = UiState.Content(
                    data = data,
                    selectedPeriod = currentPeriod,
                    selectedCurrency = currentCurrency,
                    selectedGroupBy = currentGroupBy,
                    selectedPaymentMethod = currentPaymentMethod,
                    selectedOrderType = currentOrderType,
                    compareEnabled = currentCompare,
                    dateFrom = currentDateFrom,
                    dateTo = currentDateTo
                )
            },
            onFailure = { error ->
                _state.value = UiState.Error(
                    message = error.message ?: "Erreur lors du chargement"
                )
            }
        )
    }

    /**
     * A page with no escrows becomes `Empty`, not an empty `Content`, so `loadMoreEscrows` does
     * nothing from that state.
     */
    private suspend fun fetchEscrows(status: String?, page: Int, forceRefresh: Boolean = false) {
        escrowApi.getEscrows(status = status, page = page, forceRefresh = forceRefresh).fold(
            onSuccess = { response ->
                if (response.escrows.isEmpty()) {
                    _escrowState.value = EscrowUiState.Empty
                } else {
                    _escrowState.value = EscrowUiState.Content(
                        escrows = response.escrows,
                        pagination = response.pagination,
                        selectedStatus = status,
                        statuses = response.statuses
                    )
                }
            },
            onFailure = { error ->
                _escrowState.value = EscrowUiState.Error(
                    message = error.message ?: "Erreur lors du chargement"
                )
            }
        )
    }

    private suspend fun fetchMoreEscrows(status: String?, page: Int) {
        // Snapshot taken after `isLoadingMore` was set. The identity checks below discard the page
        // if a load, refresh or status change replaced the state during the request, including the
        // copy made by `refreshEscrows`.
        val currentContent = _escrowState.value as? EscrowUiState.Content ?: return
        escrowApi.getEscrows(status = status, page = page).fold(
            onSuccess = { response ->
                if (_escrowState.value !== currentContent) return@fold
                _escrowState.value = currentContent.copy(
                    escrows = currentContent.escrows + response.escrows,
                    pagination = response.pagination,
                    isLoadingMore = false
                )
            },
            onFailure = {
                if (_escrowState.value !== currentContent) return@fold
                _escrowState.value = currentContent.copy(isLoadingMore = false)
            }
        )
    }

    /**
     * Page 1 replaces the whole ledger state, and an empty result becomes `Empty`.
     */
    private suspend fun fetchLedger(page: Int, forceRefresh: Boolean = false) {
        accountingApi.getLedger(
            period = currentPeriod,
            currency = currentCurrency,
            dateFrom = currentDateFrom,
            dateTo = currentDateTo,
            page = page,
            forceRefresh = forceRefresh
        ).fold(
            onSuccess = { response ->
                if (response.data.isEmpty()) {
                    _ledgerState.value = LedgerUiState.Empty
                } else {
                    _ledgerState.value = LedgerUiState.Content(
                        entries = response.data,
                        currentPage = response.currentPage,
                        lastPage = response.lastPage,
                        total = response.total
                    )
                }
            },
            onFailure = { error ->
                _ledgerState.value = LedgerUiState.Error(
                    message = error.message ?: "Erreur lors du chargement"
                )
            }
        )
    }

    /**
     * Same snapshot-and-identity pattern as `fetchMoreEscrows`. `total` and `lastPage` are taken
     * from the newest response.
     */
    private suspend fun fetchMoreLedger(page: Int) {
        val currentContent = _ledgerState.value as? LedgerUiState.Content ?: return
        accountingApi.getLedger(
            period = currentPeriod,
            currency = currentCurrency,
            dateFrom = currentDateFrom,
            dateTo = currentDateTo,
            page = page
        ).fold(
            onSuccess = { response ->
                if (_ledgerState.value !== currentContent) return@fold
                _ledgerState.value = currentContent.copy(
                    entries = currentContent.entries + response.data,
                    currentPage = response.currentPage,
                    lastPage = response.lastPage,
                    total = response.total,
                    isLoadingMore = false
                )
            },
            onFailure = {
                if (_ledgerState.value !== currentContent) return@fold
                _ledgerState.value = currentContent.copy(isLoadingMore = false)
            }
        )
    }

    /**
     * `pagination` supplies the `currentPage` and `lastPage` used by the load-more guard.
     * `statuses` is whatever list the server returned with the first page.
     */
    sealed class EscrowUiState {
        data object Loading : EscrowUiState()
        data class Content(
            val escrows: List<VendorEscrowDto>,
            val pagination: PaginationDto,
            val selectedStatus: String? = null,
            val statuses: List<String> = emptyList(),
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false
        ) : EscrowUiState()
        data object Empty : EscrowUiState()
        data class Error(val message: String) : EscrowUiState()
    }

    /**
     * Page fields default to 1 of 1 with a total of 0. Every `Content` built here sets them from
     * the response, so the defaults are unused.
     */
    sealed class LedgerUiState {
        data object Loading : LedgerUiState()
        data class Content(
            val entries: List<LedgerEntryDto>,
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val total: Int = 0,
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false
        ) : LedgerUiState()
        data object Empty : LedgerUiState()
        data class Error(val message: String) : LedgerUiState()
    }
}
