package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SkeletonDetailScreen
import com.m404.shared.model.AccountingEscrowSummaryDto
import com.m404.shared.model.AccountingSummaryDto
import com.m404.shared.model.ComparisonDto
import com.m404.shared.model.LedgerEntryDto
import com.m404.shared.model.VendorEscrowDto

private fun money(amount: Double) = String.format("%.2f", amount)

/** The shop's accounting: the period's totals (overview), the escrows of its orders, and its ledger, one tab each. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorAccountingScreen(
    onBack: () -> Unit,
    onOrderClick: (String) -> Unit,
    viewModel: VendorAccountingViewModel = viewModel(),
    escrowViewModel: VendorEscrowListViewModel = viewModel(),
) {
    LaunchedEffect(viewModel) { viewModel.load() }
    val state = viewModel.state.collectAsState()
    val escrowState = escrowViewModel.state.collectAsState()
    val ledgerState = viewModel.ledgerState.collectAsState()
    val isExporting = viewModel.isExporting.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val pagerState = rememberPagerState { 3 }
    val scope = rememberCoroutineScope()
    LaunchedEffect(pagerState.currentPage) {
        viewModel.selectTab(pagerState.currentPage)
        if (pagerState.currentPage == 1 && escrowState.value is VendorEscrowListViewModel.UiState.Loading) escrowViewModel.load()
    }
    if (showHelp.value) HelpBottomSheet(screenKey = "vendor/accounting") { showHelp.value = false }
    val actions = remember(viewModel, context) { VendorTopBarActions(viewModel, context, isExporting, showHelp) }
    val pages = remember(viewModel, escrowViewModel, onOrderClick) {
        VendorAccountingPagerContent(state, viewModel, escrowState, escrowViewModel, onOrderClick, ledgerState)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_accounting_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
                actions = { actions(this) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val tabs = remember(pagerState, scope) { VendorAccountingTabs(pagerState, scope) }
            TabRow(selectedTabIndex = pagerState.currentPage) { tabs() }
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page -> with(pages) { Page(page) } }
        }
    }
}

/** The overview page: the period chips, the period's totals and its escrows by state. */
@Composable
fun VendorAccountingContent(viewModel: VendorAccountingViewModel, state: VendorAccountingViewModel.UiState) {
    when (state) {
        is VendorAccountingViewModel.UiState.Loading -> SkeletonDetailScreen()
        is VendorAccountingViewModel.UiState.Error -> ApiErrorView(message = state.message, onRetry = { viewModel.load() })
        is VendorAccountingViewModel.UiState.Content -> {
            val onPeriod = remember(viewModel) { SelectPeriodFunction(viewModel) }
            val onCurrency = remember(viewModel) { SelectCurrencyFunction(viewModel) }
            val currencies = listOf("all" to stringResource(R.string.vendor_accounting_currency_all)) +
                state.data.revenueByCurrency.map { it.currency to it.currency }
            val periods = listOf(
                "7d" to R.string.vendor_accounting_period_7d, "30d" to R.string.vendor_accounting_period_30d,
                "90d" to R.string.vendor_accounting_period_90d, "this_month" to R.string.vendor_accounting_period_this_month,
                "last_month" to R.string.vendor_accounting_period_last_month, "this_year" to R.string.vendor_accounting_period_this_year,
                "all" to R.string.vendor_accounting_period_all,
            )
            PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = Modifier.fillMaxSize()) {
                LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(periods) { (value, label) ->
                                FilterChip(selected = state.selectedPeriod == value, onClick = { onPeriod(value) }, label = { Text(stringResource(label)) })
                            }
                        }
                    }
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(currencies.size) { i -> CurrencyChipItem(currencies, state, onCurrency)(this, i) }
                        }
                    }
                    item { Text(state.data.period.label, style = MaterialTheme.typography.titleMedium) }
                    item { AccountingKpiGridItem(state.data)() }
                    item { EscrowSummaryItem(state.data)(this) }
                }
            }
        }
    }
}

@Composable
private fun KpiCard(label: String, value: String, modifier: Modifier, note: String? = null) = Card(modifier) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** A currency chip's tap: selects its currency. */
class CurrencyClick(private val onCurrencySelect: (String) -> Unit, private val value: String) : () -> Unit {
    override fun invoke() = onCurrencySelect(value)
}

/** A currency chip's label. */
fun CurrencyLabel(label: String): @Composable () -> Unit = { Text(label) }

/** The period's totals, two by two: gross revenue, commissions, net revenue and orders (with the previous period when compared). */
@Suppress("UNUSED_PARAMETER")
@Composable
fun KpiGrid(summary: AccountingSummaryDto, escrow: AccountingEscrowSummaryDto, comparison: ComparisonDto?) {
    val previous = comparison?.previousSummary
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KpiCard(stringResource(R.string.vendor_accounting_gross_revenue), money(summary.totalRevenue), Modifier.weight(1f),
                previous?.let { stringResource(R.string.vendor_accounting_previous_period) + " : " + money(it.totalRevenue) })
            KpiCard(stringResource(R.string.vendor_accounting_commissions), money(summary.totalCommission), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KpiCard(stringResource(R.string.vendor_accounting_net_revenue), money(summary.vendorRevenue), Modifier.weight(1f))
            KpiCard(stringResource(R.string.vendor_accounting_orders), summary.orderCount.toString(), Modifier.weight(1f))
        }
    }
}

/** The escrows of the shop's orders by state: count and amount of each. */
@Composable
fun EscrowSummarySection(escrow: AccountingEscrowSummaryDto) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.vendor_accounting_escrow_breakdown), fontWeight = FontWeight.SemiBold)
        listOf(
            Triple(R.string.vendor_accounting_escrow_holding, escrow.holdingCount, escrow.holdingAmount),
            Triple(R.string.vendor_accounting_escrow_released, escrow.releasedCount, escrow.releasedAmount),
            Triple(R.string.vendor_accounting_escrow_disputed, escrow.disputedCount, escrow.disputedAmount),
            Triple(R.string.vendor_accounting_escrow_refunded, escrow.refundedCount, escrow.refundedAmount),
        ).forEach { (label, count, amount) ->
            Row(Modifier.fillMaxWidth()) {
                Text(stringResource(label), modifier = Modifier.weight(1f))
                Text("$count \u00b7 ${money(amount)}")
            }
        }
    }
}

/** The escrows page, drawn by its state piece. */
@Composable
fun AnimatedContentScope.VendorEscrowContent(
    viewModel: VendorEscrowListViewModel,
    onOrderClick: (String) -> Unit,
    state: VendorEscrowListViewModel.UiState,
) {
    val content = remember(viewModel, onOrderClick) { VendorEscrowStateContent(viewModel, onOrderClick) }
    content(this, state)
}

@Composable
fun vendorEscrowStatusLabel(status: String): String = when (status) {
    "holding" -> stringResource(R.string.vendor_escrows_status_holding)
    "released" -> stringResource(R.string.vendor_escrows_status_released)
    "disputed" -> stringResource(R.string.vendor_escrows_status_disputed)
    "refunded" -> stringResource(R.string.vendor_escrows_status_refunded)
    else -> status
}

/** The shop's escrows, filtered by state, page by page; a row opens its order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EscrowsTabContent(
    state: VendorEscrowListViewModel.UiState.Content,
    onOrderClick: (String) -> Unit,
    onFilterSelect: (String?) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) = PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRefresh, modifier = modifier) {
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { FilterChip(selected = state.selectedStatus == null, onClick = { onFilterSelect(null) }, label = { Text(stringResource(R.string.all)) }) }
                items(state.statuses) { status ->
                    FilterChip(selected = state.selectedStatus == status, onClick = { onFilterSelect(status) }, label = { Text(vendorEscrowStatusLabel(status)) })
                }
            }
        }
        itemsIndexed(state.escrows, key = { _, e -> e.id }) { index, escrow ->
            if (index == state.escrows.lastIndex) LaunchedEffect(index) { onLoadMore() }
            EscrowRow(escrow) { onOrderClick(escrow.orderId) }
        }
    }
}

@Composable
private fun EscrowRow(escrow: VendorEscrowDto, onClick: () -> Unit) = Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(stringResource(R.string.vendor_escrows_order, escrow.orderNumber ?: escrow.orderId), fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            Text(vendorEscrowStatusLabel(escrow.status), color = MaterialTheme.colorScheme.primary)
        }
        escrow.buyerUsername?.let { Text(stringResource(R.string.vendor_escrows_buyer, it), style = MaterialTheme.typography.bodySmall) }
        Row {
            Text("${money(escrow.amount)} ${escrow.currency}", modifier = Modifier.weight(1f))
            Text(stringResource(R.string.vendor_escrows_vendor_share, money(escrow.vendorAmount)), style = MaterialTheme.typography.bodySmall)
        }
        escrow.releasedAt?.let { Text(stringResource(R.string.vendor_escrows_released_date, it.take(10)), style = MaterialTheme.typography.bodySmall) }
            ?: escrow.autoReleaseAt?.let { Text(stringResource(R.string.vendor_escrows_release_date, it.take(10)), style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun ledgerTypeLabel(type: String): String = when (type) {
    "escrow_created" -> stringResource(R.string.vendor_accounting_ledger_escrow_created)
    "escrow_released" -> stringResource(R.string.vendor_accounting_ledger_escrow_released)
    "escrow_refunded" -> stringResource(R.string.vendor_accounting_ledger_escrow_refunded)
    "commission" -> stringResource(R.string.vendor_accounting_ledger_commission)
    "withdrawal" -> stringResource(R.string.vendor_accounting_ledger_withdrawal)
    else -> type
}

/** One ledger line; a line of an order opens it. */
@Composable
fun LedgerEntryContent(entry: LedgerEntryDto, onClick: (LedgerEntryDto) -> Unit) =
    Card(Modifier.fillMaxWidth().clickable(enabled = entry.orderId != null) { onClick(entry) }) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text(ledgerTypeLabel(entry.type), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text("${if (entry.amount > 0) "+" else ""}${money(entry.amount)} ${entry.currency}")
            }
            Text(entry.description, style = MaterialTheme.typography.bodySmall)
            Text(entry.date.take(10), style = MaterialTheme.typography.bodySmall)
        }
    }

/** The ledger page: the period's lines, newest first, page by page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LedgerTabContent(
    state: VendorAccountingViewModel.LedgerUiState.Content,
    onOrderClick: (String) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) = PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRefresh, modifier = modifier) {
    val onEntry = remember(onOrderClick) { { e: LedgerEntryDto -> e.orderId?.let(onOrderClick); Unit } }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(state.entries.size) { index ->
            if (index == state.entries.lastIndex) LaunchedEffect(index) { onLoadMore() }
            LedgerItemContent(state.entries, onEntry)(this, index)
        }
    }
}
