/*
 * A shop's accounting screen: a three-page pager of overview, escrows and ledger, fed by
 * VendorAccountingViewModel and VendorEscrowListViewModel. The composables here draw each page's
 * pieces. The screen loads accounting once, reports every page change to the accounting view
 * model, and loads escrows the first time their page is shown while that list is still loading.
 * The overview builds filter rows, KPI cards, the escrow summary, charts, breakdowns and top
 * products from one accounting data object. Escrows and the ledger are paged lists that ask for
 * more when their last row is composed. Small click and label classes bind a chip's value to a
 * select callback, and the two charts replay a 0-to-1 progress over 600 ms whenever their data
 * changes.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.m404.shared.model.OperationalMetricsDto
import com.m404.shared.model.OrderTypeBreakdownDto
import com.m404.shared.model.PaymentMethodBreakdownDto
import com.m404.shared.model.RevenueByCurrencyDto
import com.m404.shared.model.TimeSeriesPointDto
import com.m404.shared.model.TopProductDto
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

/**
 * Two decimals in the default locale, with no grouping and no currency, so 1234.5 gives "1234.50",
 * or "1234,50" in a comma locale.
 */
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
    // Keyed on the view model instance, so load runs once per instance and not on each
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.load() }
    val state = viewModel.state.collectAsState()
    val escrowState = escrowViewModel.state.collectAsState()
    val ledgerState = viewModel.ledgerState.collectAsState()
    val isExporting = viewModel.isExporting.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Fixed at three pages. Page 0 is the overview, page 1 the escrows and page 2 the ledger, in
    // tab order.
    val pagerState = rememberPagerState { 3 }
    val scope = rememberCoroutineScope()
    // Runs on every page change, including the initial page 0. selectTab receives the raw page
    // index.
    LaunchedEffect(pagerState.currentPage) {
        viewModel.selectTab(pagerState.currentPage)
        // Escrows load only on their page and only while still Loading. The first visit triggers
        // one load, and later visits, after content or an error, do not reload. The effect is not
        // keyed on escrowState, so a state change alone does not run it.
        if (pagerState.currentPage == 1 && escrowState.value is VendorEscrowListViewModel.UiState.Loading) escrowViewModel.load()
    }
    if (showHelp.value) HelpBottomSheet(screenKey = "vendor/accounting") { showHelp.value = false }
    // Rebuilt only when the view model or context changes. isExporting and showHelp go in as State
    // holders, not as their current values.
    val actions = remember(viewModel, context) { VendorTopBarActions(viewModel, context, isExporting, showHelp) }
    // Keyed on the two view models and onOrderClick, so a caller passing a new lambda on each
    // composition rebuilds the pages every time. The three states go in as State holders.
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
            // The highlighted tab follows the pager's current page, so swipes and the tab row stay
            // in step.
            TabRow(selectedTabIndex = pagerState.currentPage) { tabs() }
            // Page is resolved with the pages object as receiver, one call per page index.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page -> with(pages) { Page(page) } }
        }
    }
}

/** The overview page: the period chips, the period's totals and its escrows by state. */
@Composable
fun VendorAccountingContent(viewModel: VendorAccountingViewModel, state: VendorAccountingViewModel.UiState) {
    // Loading shows a skeleton, and Error shows the message with a retry that calls load again.
    // Content is the full overview.
    when (state) {
        is VendorAccountingViewModel.UiState.Loading -> SkeletonDetailScreen()
        is VendorAccountingViewModel.UiState.Error -> ApiErrorView(message = state.message, onRetry = { viewModel.load() })
        is VendorAccountingViewModel.UiState.Content -> {
            // The select-function objects are remembered per view model, so chips get the same
            // callback objects across recompositions.
            val onPeriod = remember(viewModel) { SelectPeriodFunction(viewModel) }
            val onCurrency = remember(viewModel) { SelectCurrencyFunction(viewModel) }
            // The choices are "all" plus each currency in revenueByCurrency, with the code as both
            // value and label. EUR and USD revenue gives all, EUR, USD. A currency with no revenue
            // in the period does not appear.
            val currencies = listOf("all" to stringResource(R.string.vendor_accounting_currency_all)) +
                state.data.revenueByCurrency.map { it.currency to it.currency }
            // The arguments are positional: currencies, state and the currency callback, then
            // payment methods, order types and groupings, each followed by its select callback,
            // and last the custom-date callback. Labels come from accountingLabel, which returns
            // the raw value for any key it does not know.
            val filters = AccountingFilterRows(
                currencies, state, onCurrency,
                listOf("all", "crypto", "cash", "onsite").map { it to accountingLabel("payment", it) },
                remember(viewModel) { SelectPaymentMethodFunction(viewModel) },
                listOf("all", "standard", "express", "pickup").map { it to accountingLabel("order_type", it) },
                remember(viewModel) { SelectOrderTypeFunction(viewModel) },
                listOf("daily", "weekly", "monthly").map { it to accountingLabel("group", it) },
                remember(viewModel) { SelectGroupByFunction(viewModel) },
                remember(viewModel) { SelectCustomDatesFunction(viewModel) },
            )
            val top = state.data.topProducts
            // The largest top-product revenue sets the bar scale. The 1.0 fallback never reaches a
            // bar, because no rows are added for an empty list.
            val maxRevenue = top.maxOfOrNull { it.revenue } ?: 1.0
            // Each key goes to onPeriod unchanged, and its chip is selected when
            // state.selectedPeriod equals it.
            val periods = listOf(
                "7d" to R.string.vendor_accounting_period_7d, "30d" to R.string.vendor_accounting_period_30d,
                "90d" to R.string.vendor_accounting_period_90d, "this_month" to R.string.vendor_accounting_period_this_month,
                "last_month" to R.string.vendor_accounting_period_last_month, "this_year" to R.string.vendor_accounting_period_this_year,
                "all" to R.string.vendor_accounting_period_all,
            )
            // Pulling calls refresh, while the error view's retry calls load.
            PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = Modifier.fillMaxSize()) {
                LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(periods) { (value, label) ->
                                FilterChip(selected = state.selectedPeriod == value, onClick = { onPeriod(value) }, label = { Text(stringResource(label)) })
                            }
                        }
                    }
                    item { filters() }
                    item { Text(state.data.period.label, style = MaterialTheme.typography.titleMedium) }
                    // Each ...Item(state.data) call yields a composable that is invoked at once.
                    // Those given this receive the lazy item scope.
                    item { AccountingKpiGridItem(state.data)() }
                    item { EscrowSummaryItem(state.data)(this) }
                    item { AdditionalKpiRowItem(state.data)() }
                    item { RevenueBarChartItem(state.data)() }
                    item { RevenuePieChartItem(state.data)(this) }
                    item { BreakdownItem(state.data)(this) }
                    // The heading and rows appear only when there are top products.
                    if (top.isNotEmpty()) {
                        item { Text(stringResource(R.string.vendor_accounting_top_products), fontWeight = FontWeight.SemiBold) }
                        // Rows are added by index with no key, so on updates they are matched by
                        // position.
                        items(top.size) { i -> TopProductItem(top, maxRevenue)(this, i) }
                    }
                }
            }
        }
    }
}

/**
 * A label over a large value, with the optional note in small text under it. Width comes from the
 * caller's modifier, usually a weight inside a row.
 */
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
    /**
     * Calls the select callback with the value this chip was built for.
     */
    override fun invoke() = onCurrencySelect(value)
}

/** A currency chip's label. */
fun CurrencyLabel(label: String): @Composable () -> Unit = { Text(label) }

/** The period's totals, two by two: gross revenue, commissions, net revenue and orders (with the previous period when compared). */
@Suppress("UNUSED_PARAMETER")
@Composable
fun KpiGrid(summary: AccountingSummaryDto, escrow: AccountingEscrowSummaryDto, comparison: ComparisonDto?) {
    // Only the gross revenue card gets a note. Without a comparison the note is null and no extra
    // line shows.
    val previous = comparison?.previousSummary
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With a comparison the note reads like "<previous period> : 980.00", the previous
            // gross revenue in money format.
            KpiCard(stringResource(R.string.vendor_accounting_gross_revenue), money(summary.totalRevenue), Modifier.weight(1f),
                previous?.let { stringResource(R.string.vendor_accounting_previous_period) + " : " + money(it.totalRevenue) })
            KpiCard(stringResource(R.string.vendor_accounting_commissions), money(summary.totalCommission), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KpiCard(stringResource(R.string.vendor_accounting_net_revenue), money(summary.vendorRevenue), Modifier.weight(1f))
            // The order count is shown as a plain integer, not in money format.
            KpiCard(stringResource(R.string.vendor_accounting_orders), summary.orderCount.toString(), Modifier.weight(1f))
        }
    }
}

/** The escrows of the shop's orders by state: count and amount of each. */
@Composable
fun EscrowSummarySection(escrow: AccountingEscrowSummaryDto) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.vendor_accounting_escrow_breakdown), fontWeight = FontWeight.SemiBold)
        // The rows come in a fixed order: holding, released, disputed, refunded. Each shows its
        // count and amount, such as "3 · 150.00".
        listOf(
            Triple(R.string.vendor_accounting_escrow_holding, escrow.holdingCount, escrow.holdingAmount),
            Triple(R.string.vendor_accounting_escrow_released, escrow.releasedCount, escrow.releasedAmount),
            Triple(R.string.vendor_accounting_escrow_disputed, escrow.disputedCount, escrow.disputedAmount),
            Triple(R.string.vendor_accounting_escrow_refunded, escrow.refundedCount, escrow.refundedAmount),
        ).forEach { (label, count, amount) ->
            Row(Modifier.fillMaxWidth()) {
                // weight(1f) pushes the figures to the right edge of the row.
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
    // Built once per view model and click handler, then called with the animated content scope and
    // the current state each time.
    val content = remember(viewModel, onOrderClick) { VendorEscrowStateContent(viewModel, onOrderClick) }
    content(this, state)
}

/**
 * The four known escrow states get their own text. Any other status is shown as its raw string.
 */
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
                // The "all" chip stands for a null filter and is selected when no status is
                // picked. The other chips come from state.statuses.
                item { FilterChip(selected = state.selectedStatus == null, onClick = { onFilterSelect(null) }, label = { Text(stringResource(R.string.all)) }) }
                items(state.statuses) { status ->
                    FilterChip(selected = state.selectedStatus == status, onClick = { onFilterSelect(status) }, label = { Text(vendorEscrowStatusLabel(status)) })
                }
            }
        }
        // Keys by escrow id. The last row asks for more with no has-more check here, so whether
        // another page exists is up to onLoadMore. The effect is keyed by index, so scrolling the
        // same last row back into view fires it again.
        itemsIndexed(state.escrows, key = { _, e -> e.id }) { index, escrow ->
            if (index == state.escrows.lastIndex) LaunchedEffect(index) { onLoadMore() }
            // The row opens the order by its id, even when the title shows the order number.
            EscrowRow(escrow) { onOrderClick(escrow.orderId) }
        }
    }
}

@Composable
private fun EscrowRow(escrow: VendorEscrowDto, onClick: () -> Unit) = Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            // Shows the order number, or the order id when the number is null.
            Text(stringResource(R.string.vendor_escrows_order, escrow.orderNumber ?: escrow.orderId), fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            Text(vendorEscrowStatusLabel(escrow.status), color = MaterialTheme.colorScheme.primary)
        }
        escrow.buyerUsername?.let { Text(stringResource(R.string.vendor_escrows_buyer, it), style = MaterialTheme.typography.bodySmall) }
        Row {
            // The full amount and its currency sit on the left, and the vendor's share on the
            // right.
            Text("${money(escrow.amount)} ${escrow.currency}", modifier = Modifier.weight(1f))
            Text(stringResource(R.string.vendor_escrows_vendor_share, money(escrow.vendorAmount)), style = MaterialTheme.typography.bodySmall)
        }
        // A release date takes precedence. An escrow not yet released shows its automatic release
        // date instead, and with neither date no line appears. Both dates are cut to ten
        // characters.
        escrow.releasedAt?.let { Text(stringResource(R.string.vendor_escrows_released_date, it.take(10)), style = MaterialTheme.typography.bodySmall) }
            ?: escrow.autoReleaseAt?.let { Text(stringResource(R.string.vendor_escrows_release_date, it.take(10)), style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Known ledger types get their own text, and any other type is shown as given.
 */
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
                // Positive amounts get an explicit "+", negative ones already carry "-" from
                // formatting, and zero has no sign. So 12.5 shows "+12.50 EUR" and -3 shows "-3.00
                // EUR".
                Text("${if (entry.amount > 0) "+" else ""}${money(entry.amount)} ${entry.currency}")
            }
            Text(entry.description, style = MaterialTheme.typography.bodySmall)
            // Shows the first ten characters of the date, its date part for an ISO timestamp.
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
    // Adapts onOrderClick to take a whole entry and forward only its order id. Entries without one
    // do nothing. The trailing Unit makes the lambda return Unit instead of the nullable let
    // result.
    val onEntry = remember(onOrderClick) { { e: LedgerEntryDto -> e.orderId?.let(onOrderClick); Unit } }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are addressed by index with no key. LedgerItemContent receives the whole list and
        // the index, and the last index asks for the next page as in the escrows list.
        items(state.entries.size) { index ->
            if (index == state.entries.lastIndex) LaunchedEffect(index) { onLoadMore() }
            LedgerItemContent(state.entries, onEntry)(this, index)
        }
    }
}

/** A filter chip's or breakdown row's label: the payment method, order type or grouping it names, or the value itself. */
@Composable
fun accountingLabel(kind: String, value: String): String = when ("${kind}_$value") {
    "payment_all" -> R.string.vendor_accounting_payment_all
    "payment_crypto" -> R.string.vendor_accounting_payment_crypto
    "payment_cash" -> R.string.vendor_accounting_payment_cash
    "payment_onsite" -> R.string.vendor_accounting_payment_onsite
    "order_type_all" -> R.string.vendor_accounting_order_type_all
    "order_type_standard" -> R.string.vendor_accounting_order_type_standard
    "order_type_express" -> R.string.vendor_accounting_order_type_express
    "order_type_pickup" -> R.string.vendor_accounting_order_type_pickup
    "group_daily" -> R.string.vendor_accounting_group_daily
    "group_weekly" -> R.string.vendor_accounting_group_weekly
    "group_monthly" -> R.string.vendor_accounting_group_monthly
    else -> null
}?.let { stringResource(it) } ?: value

/** A grouping chip's tap: selects its grouping. */
class GroupByClick(private val onGroupBySelect: (String) -> Unit, private val value: String) : () -> Unit {
    /**
     * Calls the select callback with the grouping this chip was built for.
     */
    override fun invoke() = onGroupBySelect(value)
}

/** A grouping chip's label. */
fun GroupByLabel(label: String): @Composable () -> Unit = { Text(label) }

/** An order type chip's tap: selects its type. */
class OrderTypeClick(private val onOrderTypeSelect: (String) -> Unit, private val value: String) : () -> Unit {
    /**
     * Calls the select callback with the order type this chip was built for.
     */
    override fun invoke() = onOrderTypeSelect(value)
}

/** An order type chip's label. */
fun OrderTypeLabel(label: String): @Composable () -> Unit = { Text(label) }

/** The custom period: two dates (YYYY-MM-DD) applied together; they show the chosen ones while the period is custom. */
@Composable
fun CustomDateRangeRow(isCustom: Boolean, dateFrom: String?, dateTo: String?, onSetCustomDates: (String, String) -> Unit) {
    // A field starts from the stored date only while the period is custom, and is empty otherwise.
    // The remember keys reset the typed text whenever isCustom or the stored date changes, so
    // switching to a preset period clears both fields.
    val from = remember(isCustom, dateFrom) { mutableStateOf(if (isCustom) dateFrom.orEmpty() else "") }
    val to = remember(isCustom, dateTo) { mutableStateOf(if (isCustom) dateTo.orEmpty() else "") }
    // Only the shape is checked: four, two and two digits joined by dashes. Neither the range of
    // each part nor the order of the two dates is checked here.
    val valid = Regex("\\d{4}-\\d{2}-\\d{2}")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(from.value, { from.value = it }, Modifier.weight(1f), singleLine = true,
            label = { Text(stringResource(R.string.vendor_accounting_date_from)) })
        OutlinedTextField(to.value, { to.value = it }, Modifier.weight(1f), singleLine = true,
            label = { Text(stringResource(R.string.vendor_accounting_date_to)) })
        // The button enables only when both fields match, and both dates go out together in one
        // call.
        IconButton(onClick = { onSetCustomDates(from.value, to.value) }, enabled = valid.matches(from.value) && valid.matches(to.value)) {
            Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.confirm))
        }
    }
}

/** The period's other figures: average order, items sold, refunds, dispute rate and repeat customers. */
@Composable
fun AdditionalKpiRow(summary: AccountingSummaryDto, operationalMetrics: OperationalMetricsDto) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first row holds three cards. The refunded card carries the refund count as its
            // note.
            KpiCard(stringResource(R.string.vendor_accounting_avg_order), money(summary.averageOrderValue), Modifier.weight(1f))
            KpiCard(stringResource(R.string.vendor_accounting_items_sold), summary.itemsSold.toString(), Modifier.weight(1f))
            KpiCard(stringResource(R.string.vendor_accounting_refunded), money(summary.refundedAmount), Modifier.weight(1f),
                summary.refundedCount.toString())
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both rates are shown as the value's own text plus " %", with no rounding, so 2.5
            // reads "2.5 %".
            KpiCard(stringResource(R.string.vendor_accounting_dispute_rate), "${summary.disputeRate} %", Modifier.weight(1f))
            KpiCard(stringResource(R.string.vendor_accounting_repeat_customers), "${operationalMetrics.repeatCustomerRate} %", Modifier.weight(1f))
        }
    }
}

/** The period's revenue by day, week or month (gross, net, commission), bars growing in once per new series. */
@Composable
fun RevenueBarChart(data: List<TimeSeriesPointDto>, previousData: List<TimeSeriesPointDto>?) {
    // The progress survives recomposition. The effect below restarts it from 0 each time the data
    // changes by equality, so a new but equal list does not replay it.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(data) { progress.snapTo(0f); progress.animateTo(1f, tween(600)) }
    // Rebuilt when the data or the previous data changes. progress is the same instance every
    // time.
    val content = remember(data, previousData, progress) { RevenueBarChartContent(data, previousData, progress) }
    Card(Modifier.fillMaxWidth()) { content(this) }
}

/** One colour of a chart and what it stands for. */
@Composable
fun ChartLegendItem(color: Color, label: String) = Row(verticalAlignment = Alignment.CenterVertically) {
    // A 10dp square swatch in the chart colour, followed by its label.
    Box(Modifier.size(10.dp).background(color))
    Text(" $label", style = MaterialTheme.typography.bodySmall)
}

/** The period's revenue of each currency: a pie, then each currency's total and number of orders. */
@Composable
fun CurrencyPieChart(items: List<RevenueByCurrencyDto>) {
    // An empty list draws nothing at all, not even the card.
    if (items.isEmpty()) return
    val progress = remember { Animatable(0f) }
    LaunchedEffect(items) { progress.snapTo(0f); progress.animateTo(1f, tween(600)) }
    // Colours are assigned by position and cycle through the five-colour palette, so a sixth
    // currency reuses the first colour. A currency listed twice keeps the colour of its later
    // entry.
    val colors: Map<Any?, Any?> = items.mapIndexed { i, c -> c.currency to CurrencyPieChart3.palette[i % CurrencyPieChart3.palette.size] }.toMap<Any?, Any?>()
    // The total is the sum over all currencies. colors is not a remember key, but it comes only
    // from items, which is.
    val draw = remember(items, progress) { PieSliceDrawLambda(items, items.sumOf { it.total }, progress, colors) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.vendor_accounting_currency_breakdown), fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(96.dp), onDraw = draw)
                Column {
                    // Every currency in items has an entry, because colors was built from the same
                    // list, so the cast finds a Color.
                    items.forEach { c -> ChartLegendItem(colors[c.currency] as Color, "${c.currency} \u00b7 ${money(c.total)} (${c.orderCount})") }
                }
            }
        }
    }
}

/** Draws the pie's slices, each currency's share of the total, swept as far as the progress has gone. */
object CurrencyPieChart3 {
    val palette = listOf(Color(0xFF7C3AED), Color(0xFF10B981), Color(0xFFF59E0B), Color(0xFFEF4444), Color(0xFF3B82F6))

    /**
     * Draws each slice as its share of total, scaled by progress. Items that are not
     * RevenueByCurrencyDto are skipped.
     */
    fun drawSlices(slices: List<Any?>, total: Double, progress: Animatable<*, *>, colors: Map<Any?, Any?>?, drawScope: DrawScope) {
        // A zero or negative total draws nothing, which also keeps the division below from running
        // with a zero divisor.
        if (total <= 0.0) return
        val reveal = progress.value as Float
        // -90 degrees is twelve o'clock, since drawArc measures from three o'clock, so the pie
        // fills clockwise from the top.
        var start = -90f
        // Sweep is the slice's share of 360 degrees times the progress. Totals of 300 and 100
        // sweep 270 and 90 degrees at full progress, and 135 and 45 halfway through.
        slices.filterIsInstance<RevenueByCurrencyDto>().forEachIndexed { i, slice ->
            val sweep = (slice.total / total * 360.0 * reveal).toFloat()
            // The colour comes from the map by currency, falling back to the palette by index when
            // the map is null or lacks the currency.
            drawScope.drawArc(colors?.get(slice.currency) as? Color ?: palette[i % palette.size], start, sweep, useCenter = true)
            // The next slice starts where this one ends, so the slices never overlap.
            start += sweep
        }
    }
}

/** The period's sales by payment method, then by order type: number of orders and amount of each. */
@Composable
fun BreakdownSection(paymentMethods: List<PaymentMethodBreakdownDto>, orderTypes: List<OrderTypeBreakdownDto>) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.vendor_accounting_payment_breakdown), fontWeight = FontWeight.SemiBold)
        // Each row's label comes from accountingLabel, which returns the raw method or type when
        // there is no matching text.
        paymentMethods.forEach { BreakdownRow(accountingLabel("payment", it.method), it.count, it.amount) }
        Text(stringResource(R.string.vendor_accounting_order_type_breakdown), fontWeight = FontWeight.SemiBold)
        orderTypes.forEach { BreakdownRow(accountingLabel("order_type", it.type), it.count, it.amount) }
    }
}

@Composable
private fun BreakdownRow(label: String, count: Int, amount: Double) = Row(Modifier.fillMaxWidth()) {
    Text(label, modifier = Modifier.weight(1f))
    // Shows the count and the money-formatted amount, such as "4 · 120.00".
    Text("$count \u00b7 ${money(amount)}")
}

/** A best-selling product: its title, quantity and revenue over a bar measured against the best one's revenue. */
fun TopProductBarContent(product: TopProductDto, maxRevenue: Double): @Composable () -> Unit = {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row {
            Text(product.title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(money(product.revenue))
        }
        Text(stringResource(R.string.vendor_accounting_qty, product.quantitySold), style = MaterialTheme.typography.bodySmall)
        // The bar is the product's share of the best revenue, clamped to 0..1, so 250 against a
        // best of 1000 fills a quarter of the width. A non-positive best revenue gives an empty
        // bar.
        val share = if (maxRevenue > 0) (product.revenue / maxRevenue).toFloat().coerceIn(0f, 1f) else 0f
        Box(Modifier.fillMaxWidth(share).height(6.dp).background(MaterialTheme.colorScheme.primary))
    }
}
