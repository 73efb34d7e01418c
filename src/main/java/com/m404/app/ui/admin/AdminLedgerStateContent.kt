/*
 * Renders the admin ledger screen for whichever state the view model reports: a skeleton while
 * loading, an error view with retry, an empty placeholder, or the full content list. The content
 * list has these sections in order: reconciliation per point, transaction type counts, search bar,
 * three rows of filter chips, a total, the transactions, and a load-more footer. Search text and
 * the selected currency, type and status are MutableState objects handed in by the caller and
 * shared with it. User actions do not change the state passed in here; they call the view model
 * (load, refresh, search, filter, applyFilters, loadMore), and the new result arrives as a later
 * state.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SectionTitle
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.components.StatusPill
import com.m404.app.ui.theme.AppTheme

import kotlin.Pair

/**
 * The long-method lint rule is suppressed because all four states and every content section are
 * drawn in the one invoke body. The badge list maps a type key to a pair whose first value is the
 * display label; only that label is read here. The three selection states are read to mark chips
 * as selected, but this class never writes them.
 */
@Suppress("LongMethod")
internal class AdminLedgerStateContent(
    private val viewModel: AdminLedgerViewModel,
    private val badgeDefinitions: List<Pair<String, Pair<String, Color>>>,
    private val searchText: MutableState<String>,
    private val selectedCurrency: MutableState<String?>,
    private val selectedType: MutableState<String?>,
    private val selectedStatus: MutableState<String?>
) {
    /**
     * The operator form lets a caller use an instance as content(scope, state). The opt-in is
     * needed because PullToRefreshBox is an experimental Material 3 API. Which branch runs depends
     * only on the subtype of state.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        state: AdminLedgerViewModel.UiState
    ) {
        // The branches cover Loading, Error, Empty and Content. Only Content reads the search and
        // filter states, so those inputs have no effect while any other state is shown.
        when (state) {
            is AdminLedgerViewModel.UiState.Loading -> {
                // Loading shows placeholder rows with no data and no actions, so a pull-to-refresh
                // gesture is not possible until content arrives.
                SkeletonListScreen()
            }
            is AdminLedgerViewModel.UiState.Error -> {
                val message = state.message
                // Stabilized lambda reference to avoid recreation on recomposition
                val onRetry: () -> Unit = remember(viewModel) { { viewModel.load() } }
                // Retry calls load() rather than refresh(). The remembered lambda is rebuilt only
                // if a different view model instance is passed.
                ApiErrorView(message = message, onRetry = onRetry)
            }
            is AdminLedgerViewModel.UiState.Empty -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Empty is a separate state from Content, so the search bar and filter chips
                    // are not shown while it is displayed.
                    EmptyStateView(icon = androidx.compose.material.icons.Icons.Outlined.MenuBook, title = stringResource(R.string.admin_ledger_empty_title), description = stringResource(R.string.admin_ledger_empty_subtitle))
                }
            }
            is AdminLedgerViewModel.UiState.Content -> {
                // While isRefreshing is true, the pull indicator stays visible. The pull gesture
                // calls refresh(), which is not the same call as load() used by Retry.
                val isRefreshing = state.isRefreshing
                // Stabilized lambda reference to avoid recreation on recomposition
                val onRefresh: () -> Unit = remember(viewModel) { { viewModel.refresh() } }

                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The list padding adds to each item's own padding. Items that also pad 16dp
                    // horizontally, such as the reconciliation rows, end up 32dp from the screen
                    // edge, while transaction items sit 16dp in.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Admin reconciliation summary block (hidden when no data)
                        if (state.reconciliation.isNotEmpty()) {
                            // The title and the trailing 12dp spacer are emitted only when at
                            // least one reconciliation entry exists, so an empty map leaves no
                            // blank gap.
                            item {
                                SectionTitle(
                                    title = stringResource(R.string.title_admin_reconciliation),
                                    icon = androidx.compose.material.icons.Icons.Outlined.Assessment
                                )
                            }
                            // Each point gets its own item keyed "recon_" plus its id, for example
                            // "recon_7" for point 7. Lazy list keys must be unique, so two entries
                            // with the same id would break the list; map keys cannot repeat, so
                            // this holds for a map.
                            state.reconciliation.forEach { (pointId, reconciliation) ->
                                item(key = "recon_$pointId") {
                                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                                        Text(
                                            text = stringResource(R.string.admin_recon_point_label, pointId),
                                            style = AppTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        Spacer(modifier = Modifier.height(4.dp))
                                        // Balanced means exact equality of the two cent amounts.
                                        // For example, 1500 and 1500 count as balanced, while 1500
                                        // and 1499 count as unbalanced.
                                        val isBalanced = reconciliation.generated == reconciliation.withdrawn
                                        // The localized word is used both in the pill text and as
                                        // its status value, so the pill's appearance follows the
                                        // translated string rather than a fixed code.
                                        val badgeStatus = if (isBalanced)
                                            stringResource(R.string.status_balanced)
                                        else
                                            stringResource(R.string.status_unbalanced)
                                        // The text shows generated amount, then withdrawn amount,
                                        // then the balance word in brackets. Both amounts go
                                        // through formatCents, so the raw values are expected to
                                        // be in cents.
                                        StatusPill(
                                            text = "${AdminLedgerViewModel.formatCents(reconciliation.generated)} / ${AdminLedgerViewModel.formatCents(reconciliation.withdrawn)} ($badgeStatus)",
                                            status = badgeStatus,
                                            modifier = Modifier.padding(vertical = 2.dp)
                                        )
                                    }
                                }
                            }
                            item {
                                Spacer(modifier = Modifier.height(12.dp))
                            }
                        }

                        // Type counts overview
                        if (state.typeCounts.isNotEmpty()) {
                            item {
                                // The sort runs inside the item, so it is recomputed whenever this
                                // item recomposes. Ties keep their map order because
                                // sortedByDescending is stable. For example, {deposit=3, fee=9} is
                                // shown as fee first, then deposit.
                                val sortedCounts = state.typeCounts.entries
                                    .sortedByDescending { it.value }
                                    .map { (type, count) -> type to count }
                                SectionTitle(title = stringResource(R.string.title_transaction_types), icon = androidx.compose.material.icons.Icons.Outlined.Assessment)
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp)
                                        .horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // The label comes from the first badge definition whose key
                                    // matches. If no definition matches, the raw key is shown, so
                                    // an undefined key "fee" with count 9 reads "fee: 9".
                                    sortedCounts.forEach { (key, count) ->
                                        val label = badgeDefinitions.find { it.first == key }?.second?.first ?: key
                                        // Every type count uses the same "info" status, so the
                                        // pills differ only by text.
                                        StatusPill(
                                            text = "$label: $count",
                                            status = "info"
                                        )
                                    }
                                }
                            }
                        }

                        // Search bar
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 0.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Each keystroke updates the shared text and notifies the view
                                // model straight away. Blank input, including spaces only, is sent
                                // as null, so "  " clears the search while "abc" is passed as
                                // typed.
                                OutlinedTextField(
                                    value = searchText.value,
                                    onValueChange = { newValue ->
                                        searchText.value = newValue
                                        viewModel.onSearchChanged(newValue.ifBlank { null })
                                    },
                                    placeholder = { Text(stringResource(R.string.admin_ledger_search)) },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                                // The icon does not send the search text itself. It only calls
                                // applyFilters(), which relies on what onSearchChanged has already
                                // recorded.
                                IconButton(onClick = { viewModel.applyFilters() }) {
                                    Icon(
                                        androidx.compose.material.icons.Icons.Outlined.Search,
                                        contentDescription = stringResource(R.string.btn_search),
                                        tint = AppTheme.colorScheme.primary
                                    )
                                }
                            }
                        }

                        // Filter chips
                        item {
                            // All three chip rows live in one lazy item, so they scroll into and
                            // out of view together. Each row has its own remembered scroll state,
                            // so scrolling one row sideways does not move the others.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 0.dp)
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // The "all" chip is selected whenever the shared currency state is
                                // null. Clicking it asks the view model to clear the currency
                                // filter.
                                FilterChip(
                                    selected = selectedCurrency.value == null,
                                    onClick = { viewModel.onCurrencyFilterChanged(null) },
                                    label = { Text(stringResource(R.string.label_currency_all)) },
                                    leadingIcon = if (selectedCurrency.value == null) {
                                        {
                                            // An empty box the size of a chip icon is shown only
                                            // while "all" is selected. The specific chips have no
                                            // leading icon.
                                            Spacer(Modifier
                                                .size(FilterChipDefaults.IconSize)
                                            )
                                        }
                                    } else null,
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = AppTheme.customColors.softPrimary,
                                        selectedContainerColor = AppTheme.colorScheme.primary,
                                        labelColor = AppTheme.colorScheme.primary,
                                        selectedLabelColor = AppTheme.colorScheme.onPrimary,
                                        iconColor = AppTheme.colorScheme.primary,
                                        selectedLeadingIconColor = AppTheme.colorScheme.onPrimary
                                    )
                                )
                                // Only the code from each currency entry is used, and it serves as
                                // both the filter value and the chip label. A chip shows as
                                // selected when its code equals the shared state exactly.
                                viewModel.currencies.forEach { (code, _) ->
                                    FilterChip(
                                        selected = selectedCurrency.value == code,
                                        onClick = { viewModel.onCurrencyFilterChanged(code) },
                                        label = { Text(code) },
                                        colors = FilterChipDefaults.filterChipColors(
                                            containerColor = AppTheme.customColors.softPrimary,
                                            selectedContainerColor = AppTheme.colorScheme.primary,
                                            labelColor = AppTheme.colorScheme.primary,
                                            selectedLabelColor = AppTheme.colorScheme.onPrimary,
                                            iconColor = AppTheme.colorScheme.primary,
                                            selectedLeadingIconColor = AppTheme.colorScheme.onPrimary
                                        )
                                    )
                                }
                            }

                            // The type row follows the same pattern as the currency row: a null
                            // "all" chip, then one chip per entry.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 0.dp)
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // A null shared type means no type filter, which is the condition
                                // that highlights this chip.
                                FilterChip(
                                    selected = selectedType.value == null,
                                    onClick = { viewModel.onTypeFilterChanged(null) },
                                    label = { Text(stringResource(R.string.label_type_all)) },
                                    leadingIcon = if (selectedType.value == null) {
                                        {
                                            Spacer(Modifier
                                                .size(FilterChipDefaults.IconSize)
                                            )
                                        }
                                    } else null,
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = AppTheme.customColors.softPrimary,
                                        selectedContainerColor = AppTheme.colorScheme.primary,
                                        labelColor = AppTheme.colorScheme.primary,
                                        selectedLabelColor = AppTheme.colorScheme.onPrimary,
                                        iconColor = AppTheme.colorScheme.primary,
                                        selectedLeadingIconColor = AppTheme.colorScheme.onPrimary
                                    )
                                )
                                // Type entries are destructured as code and label: the code is
                                // sent to the view model and compared for selection, and the label
                                // is what the chip displays.
                                viewModel.types.forEach { (code, label) ->
                                    FilterChip(
                                        selected = selectedType.value == code,
                                        onClick = { viewModel.onTypeFilterChanged(code) },
                                        label = { Text(label) },
                                        colors = FilterChipDefaults.filterChipColors(
                                            containerColor = AppTheme.customColors.softPrimary,
                                            selectedContainerColor = AppTheme.colorScheme.primary,
                                            labelColor = AppTheme.colorScheme.primary,
                                            selectedLabelColor = AppTheme.colorScheme.onPrimary,
                                            iconColor = AppTheme.colorScheme.primary,
                                            selectedLeadingIconColor = AppTheme.colorScheme.onPrimary
                                        )
                                    )
                                }
                            }

                            // Only this last row has 4dp bottom padding, which separates the chip
                            // block from the summary below it.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 4.dp)
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // This chip is highlighted when the shared status is null, and
                                // clicking it sends null to clear the status filter.
                                FilterChip(
                                    selected = selectedStatus.value == null,
                                    onClick = { viewModel.onStatusFilterChanged(null) },
                                    label = { Text(stringResource(R.string.label_status_all)) },
                                    leadingIcon = if (selectedStatus.value == null) {
                                        {
                                            Spacer(Modifier
                                                .size(FilterChipDefaults.IconSize)
                                            )
                                        }
                                    } else null,
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = AppTheme.customColors.softPrimary,
                                        selectedContainerColor = AppTheme.colorScheme.primary,
                                        labelColor = AppTheme.colorScheme.primary,
                                        selectedLabelColor = AppTheme.colorScheme.onPrimary,
                                        iconColor = AppTheme.colorScheme.primary,
                                        selectedLeadingIconColor = AppTheme.colorScheme.onPrimary
                                    )
                                )
                                // Status chips follow the same code/label split as type chips.
                                viewModel.statuses.forEach { (code, label) ->
                                    FilterChip(
                                        selected = selectedStatus.value == code,
                                        onClick = { viewModel.onStatusFilterChanged(code) },
                                        label = { Text(label) },
                                        colors = FilterChipDefaults.filterChipColors(
                                            containerColor = AppTheme.customColors.softPrimary,
                                            selectedContainerColor = AppTheme.colorScheme.primary,
                                            labelColor = AppTheme.colorScheme.primary,
                                            selectedLabelColor = AppTheme.colorScheme.onPrimary,
                                            iconColor = AppTheme.colorScheme.primary,
                                            selectedLeadingIconColor = AppTheme.colorScheme.onPrimary
                                        )
                                    )
                                }
                            }
                        }

                        // Summary section
                        item {
                            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                                SectionTitle(title = stringResource(R.string.admin_ledger_summary))
                                // The count comes from pagination.total, not from the number of
                                // loaded transactions. The total can therefore be larger than the
                                // number of rows currently shown.
                                Text(
                                    stringResource(R.string.label_total_transactions, state.pagination.total),
                                    style = AppTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }

                        // Transaction items
                        itemsIndexed(
                            items = state.transactions,
                            key = { _, tx -> tx.id }
                        ) { _, tx ->
                            AdminLedgerTransactionItem(transaction = tx)
                        }

                        // Load more button
                        if (state.pagination.currentPage < state.pagination.lastPage) {
                            // The footer is added only while pages remain. For example, at page 2
                            // of 5 it is shown, and at page 5 of 5 it is hidden.
                            item {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp, bottom = 16.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // Disabling the button while isLoadMore is true stops this
                                    // button from issuing a second loadMore() before the first has
                                    // finished.
                                    OutlinedButton(
                                        onClick = { viewModel.loadMore() },
                                        enabled = !state.isLoadMore
                                    ) {
                                        // During loading, a 16dp spinner and an 8dp gap appear
                                        // before the label, which stays visible the whole time.
                                        if (state.isLoadMore) {
                                            CircularProgressIndicator(modifier = Modifier
                                                .size(16.dp)
                                            )
                                            Spacer(modifier = Modifier.width(8.dp))
                                        }
                                        Text(stringResource(R.string.btn_load_more))
                                    }
                                    // The text shows the current page and the last page, for
                                    // example 2 and 5, using the label_page_info format string.
                                    Text(
                                        stringResource(R.string.label_page_info, state.pagination.currentPage, state.pagination.lastPage),
                                        style = AppTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(top = 4.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
